package dev.weldera.aurora.optimize;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_11515;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_3965;
import net.minecraft.class_4969;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Hero anchors: using a charged respawn anchor outside the Nether, with enough ping and
 * without glowstone in hand, swaps it client-side for a ghost block until the server
 * changes the block or a short lifetime passes.
 */
public final class GhostAnchor {
	private GhostAnchor() {
	}

	public static void register() {
		// If registration throws, the block stays null and the use callback is never registered,
		// so the feature is off for the session.
		try {
			class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254,
					class_2960.method_60655("aurora", "ghost_anchor"));
			class_2248 v = new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008)
					.method_22488().method_9632(-1.0f).method_42327().method_51371().method_9626(class_2498.field_27884)
					.method_63500(key));
			// This field must be set before the callback is registered, because onUseBlock returns
			// early while it is null.
			ghostAnchor = class_2378.method_39197(class_7923.field_41175, key, v);
			BlockRenderLayerMap.putBlock(ghostAnchor, class_11515.field_60926);
		} catch (Throwable t) {
			ghostAnchor = null;
			Aurora.LOG.warn("Ghost anchor block could not be registered", t);
			return; // no block --> nothing to swap into
		}
		UseBlockCallback.EVENT.register(GhostAnchor::onUseBlock);
	}

	/** The ghost block swapped in for an anchor; null if registration failed. */
	private static class_2248 ghostAnchor;

	private record Ghost(class_2680 before, int bornTick) {
	}

	// Ghost blocks placed, with the anchor state each one replaced.
	private static final Map<class_2338, Ghost> GHOSTS = new HashMap<>();
	/**
	 * LIFETIME is counted in client ticks. MIN_PING is in milliseconds, and the ping must be above
	 * it.
	 */
	private static final int LIFETIME = 40;
	private static final int MIN_PING = 25;
	private static int ticks;
	private static class_638 lastWorld;

	private static class_1269 onUseBlock(class_1657 player, class_1937 world, class_1268 hand,
			class_3965 hitResult) {
		if (ghostAnchor == null || hitResult == null) {
			return class_1269.field_5811;
		}
		OptimizersModule mod = OptimizersModule.get();
		if (mod == null || !mod.heroAnchors()) {
			return class_1269.field_5811;
		}
		if (!world.method_8608()) {
			return class_1269.field_5811;
		}
		class_2338 pos = hitResult.method_17777();
		class_2680 state = world.method_8320(pos);
		// Only an anchor with charge 1 or more, used outside the Nether, qualifies. The player
		// must not be sneaking, and neither the used hand nor the offhand may hold glowstone.
		if (!state.method_27852(class_2246.field_23152)) {
			return class_1269.field_5811;
		}
		class_310 mc = class_310.method_1551();
		if (mc.method_1542()) {
			return class_1269.field_5811;
		}
		if (world.method_27983() == class_1937.field_25180) {
			// anchors only explode outside the Nether
			return class_1269.field_5811;
		}
		if (state.method_11654(class_4969.field_23153) < 1) {
			return class_1269.field_5811;
		}
		if (player.method_5715()) {
			return class_1269.field_5811;
		}
		if (player.method_5998(hand).method_31574(class_1802.field_8801)
				|| player.method_6079().method_31574(class_1802.field_8801)) {
			// glowstone in hand charges the anchor instead
			return class_1269.field_5811;
		}
		// Example: a ping of 20 ms makes no ghost block, while an unknown ping counts as 26 ms and
		// does.
		if (ping(mc) <= MIN_PING) {
			return class_1269.field_5811;
		}
		world.method_8652(pos, ghostAnchor.method_9564(), 3);
		// The state that was replaced is stored, so the original anchor can be put back later.
		GHOSTS.put(pos.method_10062(), new Ghost(state, ticks));
		// This result is returned only after the swap; every other path above passes.
		return class_1269.field_5812;
	}

	/** Our ping from the player list; just above MIN_PING when unknown. */
	private static int ping(class_310 mc) {
		if (mc.method_1562() == null || mc.field_1724 == null) {
			return MIN_PING + 1;
		}
		class_640 self = mc.method_1562().method_2871(mc.field_1724.method_5667());
		return self != null && self.method_2959() > 0 ? self.method_2959() : MIN_PING + 1;
	}

	/** Run each client tick to restore expired anchors. */
	public static void tick() {
		class_310 mc = class_310.method_1551();
		class_638 world = mc.field_1687;
		// On a level change, tracking is dropped without restoring anything, and the counter does
		// not advance that tick.
		if (world != lastWorld) {
			// A new level/world
			GHOSTS.clear();
			lastWorld = world;
			return;
		}
		ticks++;
		if (ghostAnchor == null || world == null || GHOSTS.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<class_2338, Ghost>> it = GHOSTS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<class_2338, Ghost> e = it.next();
			class_2338 pos = e.getKey();
			// If the server has changed the block or the chunk is gone, the entry is dropped and
			// nothing is written back.
			if (!world.method_22340(pos) || !world.method_8320(pos).method_27852(ghostAnchor)) {
				it.remove(); // no longer a ghost block, or the chunk isn't loaded
				continue;
			}
			// Example: a ghost created at tick 100 is restored at tick 141, the first tick where
			// the difference is above 40.
			if (ticks - e.getValue().bornTick() > LIFETIME) {
				world.method_8652(pos, e.getValue().before(), 3);
				it.remove();
			}
		}
	}

	public static void restoreAll() {
		class_638 world = class_310.method_1551().field_1687;
		if (world != null && ghostAnchor != null) {
			for (var e : GHOSTS.entrySet()) {
				// A position is restored only where the ghost block is still present, so server
				// changes are not overwritten.
				if (world.method_22340(e.getKey()) && world.method_8320(e.getKey()).method_27852(ghostAnchor)) {
					world.method_8652(e.getKey(), e.getValue().before(), 3);
				}
			}
		}
		GHOSTS.clear();
	}
}

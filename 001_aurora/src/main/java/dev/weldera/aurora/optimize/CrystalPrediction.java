package dev.weldera.aurora.optimize;

import dev.weldera.aurora.mixins.EntityAgeAccessor;
import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1511;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_638;

/**
 * Client-side end crystal prediction.
 * <p>
 * When an end crystal is used on a block, a local stand-in crystal is spawned at once.
 * When the server's real crystal arrives at that spot, it takes over the stand-in's age
 * and the stand-in is dropped. Stand-ins that are never confirmed vanish after a timeout.
 */
public final class CrystalPrediction {
	private CrystalPrediction() {
	}

	/** Ticks a local standin lives before dissolving on its own if no real crystal arrives. */
	private static final int TIMEOUT = 12;
	/** Ticks a removed standin's age is remembered for a real crystal arriving at its spot. */
	private static final int AGE_MEMORY = 20;

	private record Local(class_1511 entity, int expires) {
	}

	/** block-pos long -> the standin crystal we predicted for that spot. */
	private static final Map<Long, Local> LOCAL = new HashMap<>();
	/** block-pos long -> (last age, expiry tick). */
	private static final Map<Long, float[]> RECENT_AGE = new HashMap<>();
	private static int tick;
	/** Tick we last placed, to guard against two Use events in one tick (offhand path). */
	private static int lastPlacedTick = -1;

	public static boolean on() {
		OptimizersModule mod = OptimizersModule.get();
		return mod != null && mod.clientCrystals();
	}

	public static void register() {
		// Client-side use of an end crystal on a block; always passes so the interaction goes on.
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			if (world instanceof class_638 && on() && player.method_5998(hand).method_31574(class_1802.field_8301)) {
				onUseBlock(hand, hit);
			}
			// This returns the same result whether or not a prediction was made, so the prediction
			// never changes how the use is handled.
			return class_1269.field_5811;
		});
		// A real crystal appearing adopts our prediction.
		ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> onEntityLoaded(entity));
		// A crystal leaving drops its age link and any prediction at its spot.
		ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> onEntityUnloaded(entity));
	}

	/** When attempting to place an end crystal, spawn a local standin at the target spot. */
	public static void onUseBlock(class_1268 hand, class_3965 hit) {
		if (!on()) {
			return;
		}
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1724.method_7325()) {
			return;
		}
		if (!holdingCrystal(mc)) {
			return;
		}
		// Only one prediction is made per counted tick, even when both hands fire.
		if (tick == lastPlacedTick) {
			return; // already predicted this tick (mainhand + offhand both fire Use)
		}
		class_2338 base = baseOf(mc, hit);
		if (base == null) {
			return;
		}
		class_2338 crystalPos = base.method_10084();
		if (LOCAL.containsKey(crystalPos.method_10063())) {
			return; // we already predicted one there
		}
		// A real crystal already in the spot? Don't stack a second crystal on it.
		if (realNear(mc, crystalPos) != null) {
			return;
		}
		spawn(mc, crystalPos);
		lastPlacedTick = tick;
	}

	private static void spawn(class_310 mc, class_2338 crystalPos) {
		class_638 world = mc.field_1687;
		if (world == null) {
			return;
		}
		// Example: spot (10, 64, -3) gives (10.5, 64, -2.5), which is the horizontal centre of the
		// block at floor height.
		double x = crystalPos.method_10263() + 0.5;
		double y = crystalPos.method_10264();
		double z = crystalPos.method_10260() + 0.5;
		class_1511 crystal = new class_1511(world, x, y, z);
		// Each standin gets its own random UUID.
		crystal.method_5826(UUID.randomUUID());
		crystal.method_6839(false);
		crystal.field_5960 = true;
		crystal.method_5808(x, y, z, 0.0f, 0.0f);
		world.method_53875(crystal);
		LOCAL.put(crystalPos.method_10063(), new Local(crystal, tick + TIMEOUT));
	}

	/** A real entity entered: if it's a crystal sitting on one of our standins, link to it. */
	public static void onEntityLoaded(class_1297 entity) {
		if (!on() || !(entity instanceof class_1511 real)) {
			return;
		}
		long key = real.method_24515().method_10063();
		Local local = LOCAL.remove(key);
		if (local != null && local.entity() != null && local.entity().method_5805()) {
			// The real crystal arrived where ours stood: carry our age over to it and drop ours.
			float fallback = ((EntityAgeAccessor) local.entity()).aurora$age();
			SeamlessAges.link(real.method_5628(), SeamlessAges.lastRendered(local.entity().method_5628(), fallback));
			SeamlessAges.forget(local.entity().method_5628());
			local.entity().method_31472();
			return;
		}
		// No standin here now: if we just had one here with a known age, reuse it.
		float[] remembered = RECENT_AGE.get(key);
		// A remembered age is used for a single real crystal and then dropped.
		if (remembered != null && tick <= remembered[1]) {
			SeamlessAges.link(real.method_5628(), remembered[0]);
			RECENT_AGE.remove(key);
		}
	}

	/** A crystal leaving the world drops its age link and any standin at its spot. */
	public static void onEntityUnloaded(class_1297 entity) {
		if (entity instanceof class_1511 crystal) {
			SeamlessAges.forget(crystal.method_5628());
			remove(crystal.method_24515().method_10063());
		}
	}

	/** Whether the entity is one of our predicted standins. */
	public static boolean isLocal(class_1297 entity) {
		if (LOCAL.isEmpty()) {
			return false;
		}
		for (Local local : LOCAL.values()) {
			if (local.entity() == entity) {
				return true;
			}
		}
		return false;
	}

	public static void tick() {
		class_310 mc = class_310.method_1551();
		// While inactive, the counter stops and all predictions are cleared. Expiry times
		// therefore count only active ticks.
		if (!on() || mc.field_1687 == null || (mc.field_1724 != null && mc.field_1724.method_7325())) {
			if (!LOCAL.isEmpty()) {
				clearAll();
			}
			return;
		}
		tick++;
		RECENT_AGE.entrySet().removeIf(e -> tick > e.getValue()[1]);

		// The keys are copied first because remove changes LOCAL during the loop.
		for (Long key : LOCAL.keySet().toArray(new Long[0])) {
			Local local = LOCAL.get(key);
			if (local == null || local.entity() == null || local.entity().method_31481() || !local.entity().method_5805()) {
				LOCAL.remove(key);
				continue;
			}
			class_2338 pos = class_2338.method_10092(key);
			local.entity().method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0f, 0.0f);
			local.entity().method_6839(false);
			local.entity().field_5960 = true;
			if (tick >= local.expires()) {
				remove(key); // never confirmed - vanish, and remember the age
			}
		}

		// Holding attack on a standin breaks it locally.
		if (mc.field_1690.field_1886.method_1434()) {
			breakUnderCrosshair(mc);
		}
	}

	private static void breakUnderCrosshair(class_310 mc) {
		class_239 hit = mc.field_1765;
		if (hit == null || hit.method_17783() != class_239.class_240.field_1331) {
			return;
		}
		class_1297 target = ((class_3966) hit).method_17782();
		if (!(target instanceof class_1511)) {
			return;
		}
		for (Long key : LOCAL.keySet().toArray(new Long[0])) {
			Local local = LOCAL.get(key);
			if (local != null && local.entity() == target) {
				remove(key);
				return;
			}
		}
	}

	public static void clearAll() {
		for (Long key : LOCAL.keySet().toArray(new Long[0])) {
			remove(key);
		}
		// remove fills RECENT_AGE, and it is cleared just after, so a full clear leaves no ages to
		// carry over.
		LOCAL.clear();
		RECENT_AGE.clear();
		SeamlessAges.clearAll();
	}

	private static void remove(long key) {
		Local local = LOCAL.remove(key);
		if (local != null && local.entity() != null) {
			int id = local.entity().method_5628();
			float age = SeamlessAges.lastRendered(id, ((EntityAgeAccessor) local.entity()).aurora$age());
			RECENT_AGE.put(key, new float[]{age, tick + AGE_MEMORY});
			SeamlessAges.forget(id);
			if (local.entity().method_5805()) {
				local.entity().method_31472();
			}
		}
	}

	private static boolean holdingCrystal(class_310 mc) {
		return mc.field_1724.method_6047().method_31574(class_1802.field_8301)
				|| mc.field_1724.method_6079().method_31574(class_1802.field_8301);
	}

	/** The clicked obsidian or bedrock block, or null if this spot isn't predictable. */
	private static class_2338 baseOf(class_310 mc, class_3965 hit) {
		if (hit == null || hit.method_17783() != class_239.class_240.field_1332) {
			return null;
		}
		// The clicked block itself is the base, whichever non-bottom face was hit.
		if (hit.method_17780() == class_2350.field_11033) {
			return null; // clicks on the bottom face are not predicted
		}
		class_2338 pos = hit.method_17777();
		return validBase(mc, pos) ? pos : null;
	}

	private static boolean validBase(class_310 mc, class_2338 base) {
		class_638 world = mc.field_1687;
		if (world == null) {
			return false;
		}
		if (!world.method_8320(base).method_27852(class_2246.field_10540) && !world.method_8320(base).method_27852(class_2246.field_9987)) {
			return false;
		}
		class_2338 above = base.method_10084();
		if (!world.method_8320(above).method_26215()) {
			return false;
		}
		// The 1x2x1 crystal column must not already overlap a (non-standin) entity.
		return world.method_8333((class_1297) null, boxAt(above),
				e -> e.method_5805() && !(e instanceof class_1511 && isLocal(e))).isEmpty();
	}

	private static class_1511 realNear(class_310 mc, class_2338 crystalPos) {
		class_638 world = mc.field_1687;
		if (world == null) {
			return null;
		}
		return (class_1511) world.method_18023(class_1299.field_6110, boxAt(crystalPos), e -> !isLocal(e))
				.stream().findFirst().orElse(null);
	}

	private static class_238 boxAt(class_2338 crystalPos) {
		class_243 centre = class_243.method_24953(crystalPos);
		// The offsets make a box one block wide and two blocks tall around the point.
		return new class_238(centre.method_1031(-0.5, -0.5, -0.5), centre.method_1031(0.5, 1.5, 0.5));
	}
}

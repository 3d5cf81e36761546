/*
 * Both interact entry points run prepare to filter out cases, then apply writes
 * class_2246.field_10499's default state into the client world and records a Prediction keyed by
 * position. onServerBlockUpdate either drops a prediction once the server sends air or the
 * predicted state, or remembers the server state and pushes the prediction back. tick must run
 * once per client tick: it advances the shared tickCounter, expires predictions older than
 * LIFETIME and restores their blocks. A world change clears the map, and spectator mode restores
 * and clears it. isSuppressed, shouldBlockPlacement and hidesOutline read the same map to adjust
 * placement and outline handling.
 */
package dev.weldera.aurora.optimize;

import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1747;
import net.minecraft.class_1755;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4969;
import net.minecraft.class_638;
import net.minecraft.class_761;

/**
 * Predicts the client-side result of using a charged respawn anchor. The
 * predicted state is held until the server answers or the prediction expires,
 * after which the previous (or last server) state is restored.
 */
public final class AnchorPrediction {
    private AnchorPrediction() {}

    /**
     * before is the state seen at use time and after is the state written. lastServerState holds
     * the latest conflicting server update and stays null until one arrives. createdTick is
     * tickCounter at the time of apply.
     */
    private static final class Prediction {
        class_2338 pos;
        class_2680 before;
        class_2680 after;
        class_2680 lastServerState;
        int createdTick;
    }

    /**
     * Keys are immutable copies made in prepare. The map is touched only by these static methods,
     * with no locking.
     */
    private static final Map<class_2338, Prediction> PREDICTIONS = new HashMap<>();

    /**
     * In ticks, measured as tickCounter - createdTick.
     */
    private static final int LIFETIME = 40;
    private static int tickCounter;
    /**
     * The world seen on the previous tick, used to detect a world switch.
     */
    private static class_638 lastWorld;

    /** Like {@link #handleInteract}, but skipped when the held item delays the use. */
    public static void handleFastInteract(class_638 world, class_1268 hand, class_3965 hitResult) {
        Prediction ctx = prepare(world, hand, hitResult);
        if (ctx == null) return;
        class_310 mc = class_310.method_1551();
        // Only this path skips uses where delayedByHeldItem is true; handleInteract predicts
        // regardless of the held item.
        if (delayedByHeldItem(mc.field_1724.method_5998(hand))) return;
        apply(world, ctx);
    }

    public static void handleInteract(class_638 world, class_1268 hand, class_3965 hitResult) {
        Prediction ctx = prepare(world, hand, hitResult);
        if (ctx == null) return;
        apply(world, ctx);
    }

    private static Prediction prepare(class_638 world, class_1268 hand, class_3965 hitResult) {
        OptimizersModule om = OptimizersModule.get();
        // Each failed check returns null, meaning no prediction is made.
        if (om == null || !om.cutebowAnchors()) return null;
        if (world == null || hand == null || hitResult == null) return null;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1724.method_7325()) return null;
        if (mc.field_1724.method_5715()) return null;
        if (hand == class_1268.field_5810) return null;
        // Holding class_1802.field_23141 in the off hand blocks prediction whatever the used hand
        // holds.
        if (mc.field_1724.method_6079().method_31574(class_1802.field_23141)) return null;

        class_2338 pos = hitResult.method_17777();
        if (pos == null || !world.method_22340(pos)) return null;
        // No prediction is made in the dimension class_1937.field_25180.
        if (world.method_27983().equals(class_1937.field_25180)) return null;

        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_4969)) return null;
        if (!state.method_28498(class_4969.field_23153)) return null;
        if (state.method_11654(class_4969.field_23153) <= 0) return null;
        if (mc.field_1724.method_5998(hand).method_31574(class_1802.field_8801)) return null;

        Prediction ctx = new Prediction();
        // An immutable copy, so the map key cannot change after insertion.
        ctx.pos = pos.method_10062();
        ctx.before = state;
        return ctx;
    }

    private static void apply(class_638 world, Prediction ctx) {
        Prediction existing = PREDICTIONS.get(ctx.pos);
        // A second call for the same position in the same tick is dropped, keeping the first
        // entry. A call in a later tick replaces the entry, resets createdTick and loses any
        // stored lastServerState.
        if (existing != null && existing.createdTick == tickCounter) return;

        class_2680 predicted = class_2246.field_10499.method_9564();
        world.method_8652(ctx.pos, predicted, 0);
        ctx.after = predicted;
        ctx.createdTick = tickCounter;
        PREDICTIONS.put(ctx.pos, ctx);
        rerender(ctx.pos);
    }

    private static boolean delayedByHeldItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_31574(class_1802.field_8801)) return false;
        // Any use action other than field_8952 counts as delaying, as do class_1747 and class_1755
        // items and the listed items. An empty stack or field_8801 never delays.
        if (stack.method_7909().method_7853(stack) != class_1839.field_8952) return true;
        if (stack.method_7909() instanceof class_1747 || stack.method_7909() instanceof class_1755) return true;
        return stack.method_31574(class_1802.field_8634)
                || stack.method_31574(class_1802.field_8449)
                || stack.method_31574(class_1802.field_8287)
                || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150)
                || stack.method_31574(class_1802.field_8803)
                || stack.method_31574(class_1802.field_8543)
                || stack.method_31574(class_1802.field_8639)
                || stack.method_31574(class_1802.field_49098);
    }

    /**
     * Returns true only if the player is not sneaking, the hit position holds an unexpired
     * prediction whose before state was charged, and the held stack is a class_1747 or class_1755
     * item or passes delayedByHeldItem.
     */
    public static boolean shouldBlockPlacement(class_1268 hand, class_3965 hitResult) {
        if (PREDICTIONS.isEmpty() || hitResult == null) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1724.method_5715()) return false;

        class_2338 pos = hitResult.method_17777();
        if (!isSuppressed(pos)) return false;

        Prediction p = PREDICTIONS.get(pos);
        if (p == null || !(p.before.method_26204() instanceof class_4969)) return false;
        if (p.before.method_11654(class_4969.field_23153) <= 0) return false;

        class_1799 stack = mc.field_1724.method_5998(hand);
        if (stack.method_7960()) return false;
        if (stack.method_7909() instanceof class_1747 || stack.method_7909() instanceof class_1755) return true;
        return delayedByHeldItem(stack);
    }

    public static void onServerBlockUpdate(class_638 world, class_2338 pos, class_2680 newState) {
        if (PREDICTIONS.isEmpty() || world == null || pos == null || newState == null) return;
        Prediction p = PREDICTIONS.get(pos);
        if (p == null) return;

        // Air or exactly the predicted state settles the prediction, so it is dropped without
        // writing the block.
        if (newState.method_26215() || newState.equals(p.after)) {
            PREDICTIONS.remove(pos);
            rerender(pos);
            return;
        }

        // Any other state is kept as the restore target, and the predicted state is written back
        // so the client keeps showing it until expiry.
        p.lastServerState = newState;
        if (!world.method_8320(pos).equals(p.after)) {
            world.method_8652(pos, p.after, 0);
            rerender(pos);
        }
    }

    public static boolean isSuppressed(class_2338 pos) {
        if (PREDICTIONS.isEmpty()) return false;
        Prediction p = PREDICTIONS.get(pos);
        // The bound is inclusive: a prediction created at tick 100 counts here through tick 140,
        // and tick removes it at 141.
        return p != null && (tickCounter - p.createdTick) <= LIFETIME;
    }

    public static boolean hidesOutline() {
        if (PREDICTIONS.isEmpty() || OptimizersModule.get() == null) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1765 == null) return false;
        if (mc.field_1765.method_17783() != class_239.class_240.field_1332) return false;

        class_2338 pos = ((class_3965) mc.field_1765).method_17777();
        Prediction p = PREDICTIONS.get(pos);
        if (p == null || tickCounter - p.createdTick > LIFETIME) return false;
        // The block shown must also still be field_10499, so a prediction already overwritten does
        // not hide the outline.
        return mc.field_1687.method_8320(pos).method_27852(class_2246.field_10499);
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        // On a world switch, entries belong to the old world, so they are cleared without
        // restoring and the counter does not advance this tick.
        if (world != lastWorld) {
            PREDICTIONS.clear();
            lastWorld = world;
            return;
        }
        tickCounter++;
        if (world == null) {
            PREDICTIONS.clear();
            return;
        }
        if (mc.field_1724 != null && mc.field_1724.method_7325()) {
            restoreAll();
            return;
        }
        if (PREDICTIONS.isEmpty()) return;

        Iterator<Map.Entry<class_2338, Prediction>> it = PREDICTIONS.entrySet().iterator();
        while (it.hasNext()) {
            Prediction p = it.next().getValue();
            // Predictions whose chunk is no longer loaded are dropped without any restore.
            if (p.pos == null || !world.method_22340(p.pos)) {
                it.remove();
                continue;
            }
            // Removal goes through the iterator, and restore only writes the world and does not
            // touch the map, so the ongoing iteration is unaffected.
            if (tickCounter - p.createdTick > LIFETIME) {
                it.remove();
                restore(world, p);
                rerender(p.pos);
            }
        }
    }

    /** Drops every prediction and restores the predicted blocks. */
    public static void restoreAll() {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        // The map is copied and cleared before restoring, so it is already empty while the blocks
        // are written back.
        List<Prediction> held = new ArrayList<>(PREDICTIONS.values());
        PREDICTIONS.clear();
        if (world == null) return;
        for (Prediction p : held) {
            restore(world, p);
            if (p.pos != null) rerender(p.pos);
        }
    }

    private static void restore(class_638 world, Prediction p) {
        if (world == null || p == null || p.pos == null || !world.method_22340(p.pos)) return;
        // The last server state takes priority over the state from before the use.
        class_2680 target = p.lastServerState != null ? p.lastServerState : p.before;
        if (target == null) return;

        class_2680 current = world.method_8320(p.pos);
        // The block is written back only if it still shows the predicted state; if something else
        // replaced it, or it already equals the target, nothing is written.
        if (current.equals(p.after) && !current.equals(target)) {
            world.method_8652(p.pos, target, 0);
        }
    }

    private static void rerender(class_2338 pos) {
        class_761 wr = class_310.method_1551().field_1769;
        if (wr == null) return;
        // Passes the same coordinates as both corners, so only that one block is marked; nothing
        // happens if there is no renderer.
        wr.method_18146(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}

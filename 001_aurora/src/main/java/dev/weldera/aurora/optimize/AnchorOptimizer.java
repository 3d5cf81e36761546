package dev.weldera.aurora.optimize;

import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_12206;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3965;
import net.minecraft.class_4969;
import net.minecraft.class_638;

/**
 * Client-side prediction of a detonating respawn anchor: the anchor is cleared
 * to air locally, a client explosion is simulated and the blast sound played.
 * Every write is recorded in the {@link Ledger} so the server's own block
 * updates can confirm it or it can be reverted.
 */
public final class AnchorOptimizer {
    private AnchorOptimizer() {}

    /** Explosion power of a respawn anchor. */
    private static final float POWER = 5.0f;

    private static final List<class_2248> DESTROYS =
            List.of(class_2246.field_10171);

    /** A detonated anchor predicted as air; reverting puts the anchor back. */
    private static final class Hole extends Ledger.Entry {
        private final class_638 world;
        private final class_2338 pos;
        private final class_2680 anchor;

        private Hole(class_638 world, class_2338 pos, class_2680 anchor) {
            super(pos);
            this.world = world;
            this.pos = pos;
            this.anchor = anchor;
        }

        @Override
        protected void revert() {
            // Removes only if this entry is still the mapped one, so a newer hole at the same
            // position stays tracked.
            HOLES.remove(pos, this);
            // Once the client has moved to another world, no block is written, so a stale entry
            // never edits the new world.
            if (world != class_310.method_1551().field_1687) return;
            if (world.method_22340(pos)) {
                world.method_8501(pos, anchor);
            }
        }

        @Override
        protected void release() { HOLES.remove(pos, this); }
    }

    /** A block the simulated blast changed; reverting restores its previous state. */
    private static final class Cover extends Ledger.Entry {
        private final class_638 world;
        private final class_2338 pos;
        private final class_2680 was;

        private Cover(class_638 world, class_2338 pos, class_2680 was) {
            super(pos);
            this.world = world;
            this.pos = pos;
            this.was = was;
        }

        @Override
        protected void revert() {
            // Same map and world rules as Hole.revert.
            COVER.remove(pos, this);
            if (world != class_310.method_1551().field_1687) return;
            if (world.method_22340(pos)) {
                world.method_8501(pos, was);
            }
        }

        @Override
        protected void release() { COVER.remove(pos, this); }
    }

    /** pos -&gt; predicted detonated anchor. */
    private static final Map<class_2338, Hole> HOLES = new HashMap<>();

    /** pos -&gt; block changed by the simulated blast. */
    private static final Map<class_2338, Cover> COVER = new HashMap<>();

    private static boolean on() {
        OptimizersModule m = OptimizersModule.get();
        return m != null && m.anchors();
    }

    /** Handles an anchor-detonation block update. */
    public static void onDetonate(class_1937 world, class_2338 pos, class_2680 state) {
        if (!on()) return;
        class_310 mc = class_310.method_1551();
        if (mc.method_1542()) return; // only predicted on remote servers

        // Only client worlds are handled. The cast is needed for the block writes below.
        if (!(world instanceof class_638 client) || !world.method_8608()) return;
        if (!(state.method_26204() instanceof class_4969)) return;
        if (!state.method_28498(class_4969.field_23153)) return;
        // Only a charge above zero detonates. A state without the charge property is ignored.
        if (state.method_11654(class_4969.field_23153) <= 0) return;

        // anchors that work in this dimension don't explode
        if (!wouldExplode(world, pos)) return;

        if (!world.method_22340(pos)) return;
        class_2338 hole = pos.method_10062();

        // The anchor is cleared before the blast runs, so the simulated explosion finds air at its
        // centre. The Hole keeps the anchor state so revert can restore it.
        client.method_8501(hole,
                class_2246.field_10124.method_9564());
        Hole entry = new Hole(client, hole, state);
        // A second detonation here replaces the map entry. The older Hole then leaves the map
        // alone when it is reverted or released.
        HOLES.put(hole, entry);
        Ledger.add(entry);

        // the blast is only simulated when no entity occupies the anchor's block
        if (!hasEntityInside(client, hole)) {
            Map<class_2338, class_2680> written = new ClientExplosion(
                    client, hole.method_46558(), POWER, hole,
                    waterAdjacent(client, hole), DESTROYS).explode();
            // Each changed block gets its own Cover holding its state from before the blast, so
            // confirm and reject work per position.
            for (Map.Entry<class_2338, class_2680> e : written.entrySet()) {
                Cover cover = new Cover(client, e.getKey(), e.getValue());
                COVER.put(e.getKey(), cover);
                Ledger.add(cover);
            }
        }

        // The sound plays even when the blast was skipped. Blast remembers it so a later matching
        // explosion counts as already played.
        Blast.playLocal(client, hole.method_46558());
    }

    /** Whether an anchor explodes in this world; errors count as exploding. */
    private static boolean wouldExplode(class_1937 world, class_2338 pos) {
        try {
            // A null result or false counts as exploding, and so does any exception, so an unclear
            // answer still predicts the blast.
            Boolean works = (Boolean) world.method_75728()
                    .method_75697(class_12206.field_63757, pos);
            return works == null || !works;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean hasEntityInside(class_638 world, class_2338 pos) {
        return !world.method_8335(null, new class_238(pos)).isEmpty();
    }

    /** Water above, or still water beside the position. */
    private static boolean waterAdjacent(class_638 world, class_2338 pos) {
        // Water directly above counts at any level. Beside the block, only water accepted by
        // stillWater counts.
        if (world.method_8316(pos.method_10084()).method_15767(class_3486.field_15517)) {
            return true;
        }
        return class_2350.class_2353.field_11062.method_29716()
                .map(pos::method_10093)
                .anyMatch(p -> stillWater(world, p));
    }

    private static boolean stillWater(class_638 world, class_2338 pos) {
        class_3610 fluid = world.method_8316(pos);
        if (!fluid.method_15767(class_3486.field_15517)) return false;
        // The first check accepts at once. Otherwise a level under 2 is rejected, and other levels
        // count only when no water lies beneath.
        if (fluid.method_15771()) return true;
        if (fluid.method_15761() < 2) return false;
        return !world.method_8316(pos.method_10074()).method_15767(class_3486.field_15517);
    }

    /**
     * Raycasts against the predicted holes so they can still be targeted as
     * full blocks.
     *
     * @param camera    the view entity the ray starts from
     * @param range     maximum reach
     * @param tickDelta partial tick for interpolated rotation
     * @param real      the world raycast already computed, or null
     * @return the nearest hole hit, or null
     */
    public static class_239 phantom(class_1297 camera, double range,
                                    float tickDelta, class_239 real) {
        // Returns at once when nothing is predicted, so the common case does no raycast.
        if (HOLES.isEmpty() || !on() || camera == null) return null;

        class_243 eye = camera.method_5836(tickDelta);

        // never reach past something that is nearer than the hole
        double maxDist = range;
        if (real != null && real.method_17783() != class_239.class_240.field_1333) {
            // The real hit caps the ray. method_1025 is squared, hence the root. A miss keeps the
            // full range.
            maxDist = Math.sqrt(eye.method_1025(real.method_17784()));
        }
        // A zero distance puts the real hit at the eye, so no hole can be nearer.
        if (maxDist <= 0.0) return null;

        class_243 look = camera.method_5828(tickDelta).method_1021(maxDist);
        class_243 end = eye.method_1019(look);

        class_3965 best = null;
        double bestDist = Double.MAX_VALUE;
        // Compares squared distances, which order the same way as true distances.
        for (class_2338 pos : HOLES.keySet()) {
            Optional<class_243> hit = new class_238(pos).method_992(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.method_1025(hit.get());
            if (d >= bestDist) continue;
            bestDist = d;

            // The face is chosen from the hit point's offset from the block centre.
            class_2350 side = class_2350.method_10142(hit.get().field_1352 - (pos.method_10263() + 0.5),
                    hit.get().field_1351 - (pos.method_10264() + 0.5),
                    hit.get().field_1350 - (pos.method_10260() + 0.5));
            best = new class_3965(hit.get(), side, pos, false);
        }
        return best;
    }

    /** True for a position currently predicted as a detonated anchor. */
    public static boolean isHole(class_2338 pos) {
        // Reports false while the module is off, even if holes are still tracked.
        return pos != null && on() && HOLES.containsKey(pos);
    }

    /** A server block update at a tracked position confirms the prediction there. */
    public static void onServerBlockUpdate(class_2338 pos, class_2680 state) {
        // Any server state at a tracked position confirms, whatever block it carries.
        if (pos == null || state == null || HOLES.isEmpty() && COVER.isEmpty()) return;
        if (!HOLES.containsKey(pos) && !COVER.containsKey(pos)) return;
        Ledger.confirm(pos);
    }

    /** Whether a non-air write to a tracked position should be held back. */
    public static boolean holdsWrite(class_2338 pos, class_2680 state) {
        if (pos == null || state == null) return false;
        if (HOLES.isEmpty() && COVER.isEmpty()) return false;
        if (state.method_26215()) return false;
        return HOLES.containsKey(pos) || COVER.containsKey(pos);
    }

    /** Reverts every tracked write. */
    public static void restoreAll() {
        // Iterates a snapshot of the keys, so the loop is unaffected if rejecting removes map
        // entries. Covers are rejected before holes.
        for (class_2338 pos : COVER.keySet().toArray(new class_2338[0])) {
            Ledger.reject(pos);
        }
        COVER.clear();
        if (HOLES.isEmpty()) return;
        for (class_2338 pos : HOLES.keySet().toArray(new class_2338[0])) {
            Ledger.reject(pos);
        }
        HOLES.clear();
    }
}

package dev.weldera.aurora.optimize;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;

/**
 * Plays locally predicted explosion sounds and remembers them briefly so a
 * matching later explosion can be recognised as already played.
 */
public final class Blast {
    private Blast() {}

    /** Ticks a played sound stays matchable (~2s). */
    private static final int LIFETIME = 40;

    /**
     * Squared distance, so a match means within 2 blocks.
     */
    private static final double MATCH_SQ = 4.0;

    private record Pending(class_243 pos, int expires) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    private static int tick;

    /** Plays the explosion sound at {@code pos} and records it as pending. */
    public static void playLocal(class_638 world, class_243 pos) {
        if (world == null || pos == null) return;
        // The entry expires after tick + 40, e.g. one recorded at tick 5 is dropped at tick 46.
        PENDING.add(new Pending(pos, tick + LIFETIME));

        class_3414 sound = class_3417.field_15152.comp_349();
        // Two random draws spread the pitch symmetrically around 0.7.
        world.method_8486(pos.field_1352, pos.field_1351, pos.field_1350, sound,
                class_3419.field_15245, 4.0f,
                (1.0f + (world.field_9229.method_43057() - world.field_9229.method_43057()) * 0.2f) * 0.7f,
                false);
    }

    /** True if {@link #playLocal} already covered this detonation. */
    public static boolean alreadyPlayed(class_243 pos) {
        if (PENDING.isEmpty() || pos == null) return false;
        for (int i = 0; i < PENDING.size(); i++) {
            // Each played sound matches at most one explosion. The first entry in range is
            // consumed.
            if (PENDING.get(i).pos().method_1025(pos) <= MATCH_SQ) {
                PENDING.remove(i);
                return true;
            }
        }
        return false;
    }

    public static void tick() {
        tick++;
        if (PENDING.isEmpty()) return;
        PENDING.removeIf(p -> tick > p.expires());
    }

    public static void clearAll() {
        PENDING.clear();
    }
}

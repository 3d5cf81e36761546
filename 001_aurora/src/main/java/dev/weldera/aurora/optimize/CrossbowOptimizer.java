package dev.weldera.aurora.optimize;

import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1744;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2653;
import net.minecraft.class_2739;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_746;

/**
 * Bookkeeping for the client-side crossbow (charged and shot by CrossbowItemMixin): the sounds it
 * played are matched against the server's copies, and for a short hold after each local charge
 * step or shot the server's lagging view of the crossbow and of our item use is held back.
 */
public final class CrossbowOptimizer {
    private CrossbowOptimizer() {}

    /** Ticks after the last local charge step or shot during which server corrections wait. */
    private static final int HOLD = 20;
    /** Ticks a locally played sound waits for the server's copy. */
    private static final int SOUND_LIFETIME = 40;

    private record Played(class_2960 id, int tick) {}

    private static final List<Played> SOUNDS = new ArrayList<>();
    private static int tick;
    private static int holdUntil = -1;

    public static boolean on() {
        OptimizersModule mod = OptimizersModule.get();
        // Remote servers only: in single player the same item code also runs for the server.
        return mod != null && mod.crossbow() && !class_310.method_1551().method_1542();
    }

    /** A crossbow sound played locally; the server's copy will be swallowed. */
    public static void played(class_3414 sound) {
        SOUNDS.add(new Played(sound.comp_3319(), tick));
        holdUntil = tick + HOLD;
    }

    /** True while server corrections to a local charge step or shot may still arrive. */
    public static boolean holding() {
        return tick <= holdUntil;
    }

    /** The crossbow was shot and emptied locally. */
    public static void onShoot() {
        holdUntil = tick + HOLD;
    }

    /** Arrows we hold for the crossbow in hand, counted as the client sees them (a local charge takes none). */
    public static int arrowCount() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return 0;
        // Creative never runs out.
        if (player.method_31549().field_7477) return Integer.MAX_VALUE;
        class_1799 ammo = player.method_18808(held(player));
        int count = 0;
        for (class_1799 s : player.method_31548().method_67533()) count += ammoCount(s, ammo);
        return count + ammoCount(player.method_6079(), ammo);
    }

    private static int ammoCount(class_1799 stack, class_1799 ammo) {
        boolean fits = stack.method_7909() instanceof class_1744
                || !ammo.method_7960() && stack.method_7909() == ammo.method_7909();
        return fits ? stack.method_7947() : 0;
    }

    private static class_1799 held(class_746 player) {
        return player.method_6047().method_31574(class_1802.field_8399) ? player.method_6047() : player.method_6079();
    }

    public static boolean suppressesSound(class_3414 sound) {
        if (SOUNDS.isEmpty()) return false;
        class_2960 id = sound.comp_3319();
        for (Iterator<Played> it = SOUNDS.iterator(); it.hasNext(); ) {
            // Each local sound swallows one server copy, oldest first.
            if (it.next().id().equals(id)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** During the hold, a server crossbow whose charge disagrees with the one in our hand is stale. */
    public static boolean filtersSlotUpdate(class_2653 packet) {
        if (!holding() || !on()) return false;
        class_746 player = class_310.method_1551().field_1724;
        class_1799 stack = packet.method_11449();
        if (player == null || !stack.method_31574(class_1802.field_8399)) return false;
        class_1799 held = held(player);
        return held.method_31574(class_1802.field_8399)
                && class_1764.method_7781(stack) != class_1764.method_7781(held);
    }

    /** During the hold, the server's late "no longer using" must not stop a draw started since. */
    public static boolean filtersTracker(class_2739 packet) {
        return holding() && on() && ConsumableOptimizer.stripStopUsing(packet) && packet.comp_1128().isEmpty();
    }

    public static void tick() {
        tick++;
        SOUNDS.removeIf(p -> tick - p.tick() > SOUND_LIFETIME);
    }

    public static void reset() {
        SOUNDS.clear();
        holdUntil = -1;
    }
}

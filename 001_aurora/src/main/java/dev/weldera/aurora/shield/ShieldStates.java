package dev.weldera.aurora.shield;

import dev.weldera.aurora.duck.UseState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Tracks shield use and disable state for every player in the loaded world,
 * updated once per client tick.
 *
 * <p>Disables of other players are learned from shield-break statuses, or
 * inferred from shield-break sounds by matching the sound's position against
 * recent axe swings by the local player. The inference is a best guess.
 */
public final class ShieldStates {

    /** Ticks a disable lasts. */
    private static final int DISABLE_TICKS = 100;

    /** How long a recorded swing stays eligible (ms). */
    private static final long ATTACK_TTL_MS = 1000L;

    /** How far from where a shield broke a swing's target may sit, in blocks. */
    private static final double MATCH_RADIUS = 5.0;

    private ShieldStates() {
    }

    /**
     * Where the attacker and the target stood when the swing was recorded,
     * when it was recorded, and whether the target was blocking at the time.
     */
    private record Swing(class_243 attacker, class_243 target, long time, boolean wasBlocking) {
    }

    /** Disable ticks left, per player id. Counted down once per client tick. */
    private static final Map<UUID, Integer> cooldowns = new HashMap<>();

    /** Consecutive client ticks a player has spent using a usable shield, per id. */
    private static final Map<UUID, Integer> useTicks = new HashMap<>();

    /** Axe swings by the local player, keyed by who was hit. */
    private static final Map<UUID, Swing> swings = new HashMap<>();

    private static boolean localDisabled;

    /**
     * Also runs every tick while no world is loaded, so state never carries across worlds.
     */
    public static void clear() {
        cooldowns.clear();
        useTicks.clear();
        swings.clear();
        localDisabled = false;
    }

    /**
     * Advances the per-player counters, expires old swings and refreshes the
     * local player's cooldown state. With {@code repairBlocking}, other
     * players' shield use is restored locally while they are seen using one.
     */
    public static void update(boolean repairBlocking) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) {
            clear();
            return;
        }

        Set<UUID> present = new HashSet<>();
        for (class_1657 player : world.method_18456()) {
            UUID id = player.method_5667();
            present.add(id);
            if (player.method_6115() && holdsUsableShield(player)) {
                // Counts consecutive ticks of use. The else branch resets the count to 0 on any
                // tick without use.
                useTicks.merge(id, 1, Integer::sum);
                if (repairBlocking) {
                    repairBlocking(player, useTicks.get(id));
                }
            } else {
                useTicks.put(id, 0);
            }
        }
        // Drops counters of players no longer in the world. Cooldowns are not pruned here; they
        // only run out.
        useTicks.keySet().retainAll(present);
        long now = System.currentTimeMillis();
        // Swings age by wall-clock milliseconds, while cooldowns age by ticks.
        swings.values().removeIf(s -> now - s.time() > ATTACK_TTL_MS);

        tickCooldowns();

        class_746 self = mc.field_1724;
        // This is recomputed every tick. While it is true, the sound matching below uses looser
        // thresholds.
        localDisabled = self != null && selfCoolingDown(self);
    }

    private static void tickCooldowns() {
        Iterator<Map.Entry<UUID, Integer>> it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // At 20 client ticks per second, the 100-tick disable lasts about five seconds before
            // the entry is removed.
            int left = e.getValue() - 1;
            if (left <= 0) {
                it.remove();
            } else {
                e.setValue(left);
            }
        }
    }

    /**
     * Restores another player's held shield as their active item when the
     * client has lost it while they are still seen using it.
     */
    private static void repairBlocking(class_1657 player, int watchedTicks) {
        // The local player's use state is never rewritten.
        if (player == class_310.method_1551().field_1724) {
            return;
        }
        // A shield is already active, so there is nothing to restore.
        if (player.method_6030().method_31574(class_1802.field_8255)) {
            return;
        }
        class_1799 held = player.method_5998(player.method_6058());
        if (!held.method_31574(class_1802.field_8255)) {
            return;
        }
        if (player instanceof UseState use) {
            // Remaining use time accounts for the ticks already watched.
            int max = held.method_7935(player);
            use.aurora$setActiveItem(held);
            // The remaining time is capped at zero. For example, max 200 with 10 watched ticks
            // gives 190.
            use.aurora$setItemUseTime(max - Math.min(watchedTicks, max));
        }
    }

    /**
     * The local player attacked another player. Records it only while holding
     * an axe.
     */
    public static void onAttack(class_1657 target) {
        class_310 mc = class_310.method_1551();
        class_746 self = mc.field_1724;
        if (self == null || target == null || target == self) {
            return;
        }
        if (!(self.method_59958().method_7909() instanceof class_1743)) {
            return;
        }
        // Three ticks of use count as blocking here, a lower bar than isBlocking's five.
        boolean wasBlocking = useTicks.getOrDefault(target.method_5667(), 0) >= 3;
        // Only one swing is kept per target, and a newer swing replaces the older one.
        swings.put(target.method_5667(), new Swing(self.method_73189(), target.method_73189(),
                System.currentTimeMillis(), wasBlocking));
    }

    /**
     * A shield-break status arrived for a player. Unlike
     * {@link #onShieldBreakSound}, this names the player, so it applies
     * unconditionally.
     */
    public static void onShieldBreakStatus(class_1657 player) {
        if (player == null) {
            return;
        }
        if (player == class_310.method_1551().field_1724) {
            return; // the local player's state comes from its item cooldown
        }
        disable(player.method_5667());
    }

    /** A shield-break sound played at a position: find whose shield it was. */
    public static void onShieldBreakSound(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1724 == null || swings.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        double radiusSq = MATCH_RADIUS * MATCH_RADIUS;
        UUID best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double bestSelfSq = Double.POSITIVE_INFINITY;
        double bestTargetSq = 0.0;

        for (Map.Entry<UUID, Swing> e : swings.entrySet()) {
            Swing s = e.getValue();
            // Checked again because swings are pruned only in update(), and sounds arrive between
            // ticks.
            if (now - s.time() > ATTACK_TTL_MS) {
                continue;
            }
            double selfSq = s.attacker().method_1028(x, y, z);
            double targetSq = s.target().method_1028(x, y, z);
            // Only swings whose target stood within 5 blocks of the sound are candidates (squared
            // radius 25).
            if (targetSq > radiusSq) {
                continue;
            }
            // Example: the target is 3 blocks away, so (25 - 9) / 25 = 0.64. It rises to 0.94 if
            // the target was blocking, and becomes 0.59 with the attacker penalty.
            double score = Math.max(0.0, radiusSq - targetSq) / radiusSq;
            if (s.wasBlocking()) {
                score += 0.3;
            }
            // Penalise swings where the sound is closer to the attacker than to the target.
            if (!localDisabled && selfSq + 0.01 < targetSq) {
                score -= 0.35;
            }
            if (score > bestScore) {
                bestScore = score;
                best = e.getKey();
                bestSelfSq = selfSq;
                bestTargetSq = targetSq;
            }
        }

        // A candidate must score above 0.25, or above 0.05 while the local player is disabled.
        double threshold = localDisabled ? 0.05 : 0.25;
        if (best == null || bestScore <= threshold) {
            return;
        }

        // This uses the same formula on the attacker's distance, and it is 0 once the attacker was
        // more than 5 blocks away.
        double selfScore = Math.max(0.0, radiusSq - bestSelfSq) / radiusSq;
        boolean accept = false;
        Swing bestSwing = swings.get(best);
        if (bestSwing != null && bestSwing.wasBlocking()) {
            // A blocking target is accepted when the sound is at least as near to the target as to
            // the attacker, with 0.05 slack.
            if (bestTargetSq <= bestSelfSq + 0.05) {
                accept = true;
            }
            // A blocking target is also accepted when both stood within about 0.7 blocks of the
            // sound (squared distance 0.5).
            if (bestTargetSq <= 0.5 && bestSelfSq <= 0.5) {
                accept = true;
            }
        }
        if (!accept) {
            double factor = localDisabled ? 1.02 : 1.05;
            double delta = localDisabled ? 0.05 : 0.08;
            // Otherwise the score must beat selfScore by 5%, or by 0.08 outright; the figures are
            // 2% and 0.05 while disabled. For example, 0.64 against 0.6 passes because 0.64 >
            // 0.63.
            accept = bestScore > selfScore * factor || (bestScore - selfScore) > delta;
        }
        if (accept) {
            disable(best);
            // The swing is consumed so that it cannot disable a second time.
            swings.remove(best);
        }
    }

    /** Starts a disable for the given player id. */
    private static void disable(UUID id) {
        if (id != null) {
            // A repeated disable restarts the full 100 ticks; it is not added to the time left.
            cooldowns.put(id, DISABLE_TICKS);
        }
    }

    /**
     * Whether a player's shield is on cooldown. For the local player this is
     * read from the item cooldowns; for others from the tracked disables.
     */
    public static boolean isCoolingDown(class_1657 player) {
        if (player == null) {
            return false;
        }
        if (player == class_310.method_1551().field_1724) {
            return selfCoolingDown(player);
        }
        return cooldowns.getOrDefault(player.method_5667(), 0) > 0;
    }

    private static boolean selfCoolingDown(class_1657 self) {
        return self.method_7357().method_7904(new class_1799(class_1802.field_8255));
    }

    /** Whether someone is currently actually raising their shield. */
    public static boolean isBlocking(class_1657 player) {
        // About a quarter of a second.
        return player != null && useTicks.getOrDefault(player.method_5667(), 0) >= 5;
    }

    /**
     * A shield in either hand that can take the use: either the main hand holds
     * it, or the main-hand item has no use of its own.
     */
    public static boolean holdsUsableShield(class_1657 player) {
        if (player == null) {
            return false;
        }
        boolean hasShield = player.method_6047().method_31574(class_1802.field_8255)
                || player.method_6079().method_31574(class_1802.field_8255);
        if (!hasShield) {
            return false;
        }
        class_1799 main = player.method_6047();
        // An off-hand shield counts only when the main-hand item has a use duration of 0.
        return main.method_31574(class_1802.field_8255) || main.method_7935(player) == 0;
    }
}

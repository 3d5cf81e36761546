package dev.weldera.aurora.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class TotemPops {

    private TotemPops() {
    }

    private static final Map<UUID, Integer> pops = new ConcurrentHashMap<>();

    private static class_638 lastWorld;
    private static boolean selfWasDead;

    public static void onPop(UUID player) {
        pops.merge(player, 1, Integer::sum);
    }

    public static int get(UUID player) {
        return pops.getOrDefault(player, 0);
    }

    public static Map<UUID, Integer> all() {
        return pops;
    }

    public static void resetAll() {
        pops.clear();
    }

    // Clears counts on a world change, on our own death, and for loaded players that are dead.
    public static void tick(class_310 mc) {
        if (mc.field_1687 != lastWorld) {
            lastWorld = mc.field_1687;
            pops.clear();
            selfWasDead = false;
            return;
        }
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }

        boolean dead = mc.field_1724.method_29504();
        if (dead && !selfWasDead) {
            pops.clear();
        }
        selfWasDead = dead;

        for (UUID id : pops.keySet()) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null && p.method_29504()) {
                pops.remove(id);
            }
        }
    }
}

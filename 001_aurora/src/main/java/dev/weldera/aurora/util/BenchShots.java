package dev.weldera.aurora.util;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_318;

/**
 * Screenshots at a fixed interval, for comparing benchmark runs. Off unless the game is started
 * with -Daurora.benchshots=<seconds between shots>; the shots go where the game saves its own.
 */
public final class BenchShots {
    private BenchShots() {}

    private static int ticks;

    public static void installIfAsked() {
        String asked = System.getProperty("aurora.benchshots");
        if (asked == null) return;
        int seconds;
        try {
            seconds = Math.max(1, Integer.parseInt(asked.trim()));
        } catch (NumberFormatException e) {
            seconds = 10;
        }
        // 20 client ticks a second.
        int every = seconds * 20;
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (++ticks % every != 0 || mc.method_1522() == null) return;
            class_318.method_1659(mc.field_1697, mc.method_1522(), msg -> { });
        });
    }
}

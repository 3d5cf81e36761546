/*
 * Shows the local player's latency as one HUD line, read from that player's own player-list entry.
 * It shows no lines when there is no network handler or no player.
 */
package dev.weldera.aurora.module.modules;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_640;

/** Server ping readout. */
public final class PingHudModule extends TextHud {
    public PingHudModule() {
        super("Ping", "Server latency", "ping", 4, 28);
    }

    @Override
    protected List<String> lines() {
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() == null || mc.field_1724 == null) return List.of();
        class_640 e = mc.method_1562().method_2871(mc.field_1724.method_5667());
        // A missing entry shows 0 ms, and a negative value is clamped to 0.
        int ms = e == null ? 0 : Math.max(0, e.method_2959());
        return List.of(ms + " ms");
    }
}

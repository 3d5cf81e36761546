package dev.weldera.aurora;

import org.junit.jupiter.api.Test;

class ScratchGTest {
    @Test
    void run() throws Exception {
        GameHost.get();
        for (String n : new String[] {"FPS", "CPS", "Sprint", "Coordinates", "Ping", "Potion HUD", "Armor HUD", "Totem Counter", "Watermark", "Saturation Overlay"})
            GameHost.module(n).setEnabled(true);
        System.out.println("OUT>>" + GameHost.act("join", "tick 2", "hud"));
    }
}

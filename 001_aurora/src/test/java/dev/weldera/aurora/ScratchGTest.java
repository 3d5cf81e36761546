package dev.weldera.aurora;

import org.junit.jupiter.api.Test;

class ScratchGTest {
    @Test
    void run() throws Exception {
        GameHost.get();
        GameHost.module("Keystrokes").setEnabled(false);
        GameHost.module("Ping").setEnabled(true);
        GameHost.module("Armor HUD").setEnabled(true);
        System.out.println("OUT>>" + GameHost.act("window 1920 1080", "join", "tick 2", "hud", "pause", "screen", "click 519 282", "screen"));
        System.out.println("OUT>>" + GameHost.act("drag 10 35 471 207", "screen", "scroll 470 205 1", "scroll 470 205 -9", "screen", "scroll 470 205 1", "click 470 205 1", "screen"));
        var a = dev.weldera.aurora.module.modules.ArmorHudModule.get();
        System.out.println("OUT>> armor " + a.getHudX() + "," + a.getHudY() + " " + java.util.Arrays.toString(a.getLastBounds()));
        System.out.println("OUT>>" + GameHost.act("click 480 514 1", "screen"));
        System.out.println("OUT>> armor " + a.getHudX() + "," + a.getHudY() + " " + java.util.Arrays.toString(a.getLastBounds()));
    }
}

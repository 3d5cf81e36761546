package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.AuroraScreen;
import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.Module;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HUD editor, from the pause menu's HUD Editor button in a 960x540-unit window. Ping's
 * readout "0 ms" is a 34x19 panel at its home 4,28; the Armor HUD shows a placeholder bar at
 * 440,513 while the editor is open.
 */
class HudEditorTest {
    private final Module ping = GameHost.module("Ping");

    @BeforeEach
    void openEditor() {
        GameHost.fresh();
        GameHost.module("Keystrokes").setEnabled(false);
        ping.setEnabled(true);
        ((DraggableHud) ping).resetHudPos();
        GameHost.module("Armor HUD").setEnabled(true);
        String out = GameHost.act("window 1920 1080", "join", "pause", "click 519 282");
        assertTrue(out.contains("screen -> HudEditorScreen"), out);
    }

    private static int[] pos(Module m) {
        DraggableHud d = (DraggableHud) m;
        return new int[] {d.getHudX(), d.getHudY()};
    }

    private static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(GameHost.run().resolve("config/aurora.json"))).getAsJsonObject();
    }

    @Test
    void dragSnapsScrollScalesAndHidesRightClickResets() throws Exception {
        // Dropped 2 units off the screen's centre line, its centre snaps onto it; saved on release.
        GameHost.act("drag 10 35 471 207");
        assertArrayEquals(new int[] {463, 200}, pos(ping));
        assertEquals(463, config().getAsJsonObject("modules").getAsJsonObject("Ping").getAsJsonObject("extra").get("pingX").getAsInt());

        // The wheel scales by 0.1; below the smallest size the element is hidden, and back up shows it.
        GameHost.act("scroll 470 205 1");
        assertEquals(1.1f, ((DraggableHud) ping).getHudScale(), 1e-6);
        assertTrue(GameHost.act("scroll 470 205 -9", "screen").contains("text: Ping (off)"));
        GameHost.act("scroll 470 205 1");
        assertFalse(((DraggableHud) ping).hudHidden());
        GameHost.act("key ESCAPE");
        assertEquals(1.1f, config().getAsJsonObject("hudScales").get("PingHudModule").getAsFloat(), 1e-6);

        // Right-click resets position and size.
        GameHost.act("pause", "click 519 282", "click 470 205 1");
        assertArrayEquals(new int[] {4, 28}, pos(ping));
        assertEquals(1f, ((DraggableHud) ping).getHudScale());
    }

    @Test
    void toolsAboveAnElementOpenItsOptionsOrHideIt() {
        // Hovering shows gear, reset and hide above the element's right edge (here at 455, 471, 487; y 184).
        GameHost.act("drag 10 35 471 207", "click 461 190");
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
        assertTrue(GameHost.act("screen").contains("text: Server latency"));
        GameHost.act("key ESCAPE", "key ESCAPE", "pause", "click 519 282", "click 470 205 0");
        GameHost.act("click 493 190");
        assertFalse(ping.isEnabled());
        assertInstanceOf(HudEditorScreen.class, GameHost.mc().field_1755);
    }
}

package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.crosshair.CrosshairShape;
import dev.weldera.aurora.crosshair.IconAnimation;
import dev.weldera.aurora.crosshair.IconStore;
import dev.weldera.aurora.gui.AuroraScreen;
import dev.weldera.aurora.gui.IconEditorScreen;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The icon editor, opened by the Crosshair's "Edit" and the Saturation Overlay's "Draw"
 * actions. At 960x540 units the 500x452 window sits at 230,44: canvas cells of 18 from 246,90,
 * the speed and size sliders at y 212 and 246 from x 540, the palette under the canvas, the frame
 * strip at y 426 and Clear, Reset, Done at y 462.
 */
class IconEditorTest {
    @BeforeEach
    void openMenu() {
        GameHost.fresh();
        GameHost.act("window 1920 1080", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL", "tick");
    }

    private static String cell(int x, int y, int button) {
        return "click " + (255 + 18 * x) + " " + (99 + 18 * y) + " " + button;
    }

    @Test
    void crosshairPaintFramesSpeedSizePresetsClearReset() throws Exception {
        String out = GameHost.act("click 300 89", "type crosshair", "click 230 180", "click 806 168", "screen");
        assertInstanceOf(IconEditorScreen.class, GameHost.mc().field_1755);
        assertTrue(out.contains("text: Start from") && out.contains("text: one frame"), out);
        IconAnimation anim = IconStore.get("Crosshair");

        // Pick the third palette colour, paint a cell, drag along a row, erase with the right button.
        GameHost.act("click 314 382", cell(0, 0, 0));
        assertEquals(-49088, anim.frame(0)[0][0]);
        GameHost.act("drag 255 117 309 117");
        for (int x = 0; x < 4; x++) assertEquals(-49088, anim.frame(0)[1][x]);
        GameHost.act(cell(0, 0, 1));
        assertEquals(0, anim.frame(0)[0][0]);

        // Add a frame (it becomes current), set the speed, delete it again.
        GameHost.act("click 293 437");
        assertEquals(2, anim.frameCount());
        out = GameHost.act("click 556 212", "screen");
        assertEquals(10, anim.getSpeed());
        assertTrue(out.contains("text: 550 ms/frame") && out.contains("text: Cycle 1100 ms"), out);
        GameHost.act("click 427 437");
        assertEquals(1, anim.frameCount());

        // Size in quarter steps; a preset replaces the frame; Clear empties it; Reset restores it.
        out = GameHost.act("click 575 246", "screen");
        assertEquals(2f, anim.getSize());
        assertTrue(out.contains("text: 2.0×"), out);
        GameHost.act("click 589 313");
        assertArrayEquals(CrosshairShape.presets().get(1).grid(), anim.frame(0));
        GameHost.act("click 288 473");
        for (int[] row : anim.frame(0)) for (int v : row) assertEquals(0, v);
        assertTrue(Files.readString(GameHost.run().resolve("config/aurora.json")).contains("\"Crosshair\""));
        GameHost.act("click 380 473");
        assertTrue(IconStore.isDefault("Crosshair"));

        // Done goes back to the options it came from.
        GameHost.act("click 472 473");
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
    }

    @Test
    void saturationFramesAndTheCustomColourPicker() {
        GameHost.act("click 300 89", "type saturation", "click 230 180", "click 806 273");
        String out = GameHost.act("screen");
        assertTrue(out.contains("text: Saturation") && !out.contains("text: Start from"), out);
        IconAnimation anim = IconStore.get("Saturation");
        assertEquals(4, anim.frameCount());

        // The custom slot opens the picker; a full hex code sets the brush; Esc closes only the picker.
        GameHost.act("click 474 274", "click 590 412", "type 123456", "key ESCAPE");
        assertInstanceOf(IconEditorScreen.class, GameHost.mc().field_1755);
        // Frame 4, then move it left: frames 3 and 4 swap.
        int[][] third = anim.frame(2), fourth = anim.frame(3);
        GameHost.act("click 349 437", cell(0, 0, 0));
        assertEquals(0xFF123456, fourth[0][0]);
        GameHost.act("click 435 437");
        assertTrue(anim.frame(2) == fourth && anim.frame(3) == third);
        GameHost.act("click 380 473", "key ESCAPE");
        assertTrue(IconStore.isDefault("Saturation"));
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
    }
}

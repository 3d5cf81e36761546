package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.AuroraScreen;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Aurora menu, in a 1920x1080 window at GUI scale 2 (960x540 units; the slab is 760x460 at
 * 100,40). Option rows start at y 118, one every 35 units; their controls end at x 832.
 */
class MenuTest {
    @BeforeEach
    void openMenu() {
        GameHost.fresh();
        GameHost.act("window 1920 1080", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL", "tick");
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
    }

    private static Setting setting(Module m, String name) {
        return m.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst()
                .or(() -> m.getSettings().stream().flatMap(s -> s.getChildren().stream())
                        .filter(s -> s.getName().equals(name)).findFirst())
                .orElseThrow();
    }

    private static JsonObject saved(String module) throws Exception {
        return JsonParser.parseString(Files.readString(GameHost.run().resolve("config/aurora.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject(module);
    }

    @Test
    void searchFiltersTheGridAndTheCheckboxTogglesAModule() throws Exception {
        Module zoom = GameHost.module("Zoom");
        zoom.setEnabled(false);
        String out = GameHost.act("click 300 89", "type zoom", "screen");
        assertTrue(out.contains("text: Zoom\n") && !out.contains("text: FPS\n"), out);
        // The first card's checkbox (top-left of the card at 116,114) toggles and saves.
        GameHost.act("click 131 129");
        assertTrue(zoom.isEnabled());
        assertTrue(saved("Zoom").get("enabled").getAsBoolean());
        // Descriptions and categories match too; nothing matching says so.
        assertTrue(GameHost.act("click 300 89", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type framerate", "screen")
                .contains("text: FPS\n"));
        for (int i = 0; i < 9; i++) GameHost.act("key BACKSPACE");
        out = GameHost.act("type qqq", "screen");
        assertTrue(out.contains("No modules match \"qqq\"") && out.contains("text: Clear the search\n"), out);
    }

    @Test
    void optionsPanelEditsKeybindBooleanNumberAndEnumAndResets() throws Exception {
        Module zoom = GameHost.module("Zoom");
        KeybindSetting zoomKey = (KeybindSetting) setting(zoom, "Zoom Key");
        NumberSetting initial = (NumberSetting) setting(zoom, "Initial zoom");
        NumberSetting inTime = (NumberSetting) setting(zoom, "Zoom in time");
        String out = GameHost.act("click 300 89", "type zoom", "click 230 180", "screen");
        assertTrue(out.contains("text: Hold key to zoom"), out);

        // Keybind capture: the next key is the bind; Esc clears it.
        out = GameHost.act("click 784 168", "screen");
        assertTrue(out.contains("press… Esc=none"), out);
        GameHost.act("key Z");
        assertEquals(90, zoomKey.getKey());
        GameHost.act("click 784 168", "key ESCAPE");
        assertEquals(-1, zoomKey.getKey());
        // A key that another binding uses is kept, with a warning naming it.
        out = GameHost.act("click 784 133", "key W", "screen");
        assertEquals(87, zoom.getToggleKey().getKey());
        assertTrue(out.contains("also key.forward"), out);

        // Boolean switch, slider (click at the middle, drag past the end), enum box.
        GameHost.act("click 813 203");
        assertTrue(((BooleanSetting) setting(zoom, "Toggle")).getValue());
        GameHost.act("click 780 238");
        assertEquals(9, initial.getValue());
        GameHost.act("drag 780 238 900 238");
        assertEquals(16, initial.getValue());
        out = GameHost.act("click 754 273", "screen");
        assertEquals(0.8, inTime.getValue(), 1e-9);
        assertTrue(out.contains("text: 0.80\n") && out.contains("text: 16\n"), out);
        GameHost.act("click 778 343");
        assertEquals("EaseInOutExp", ((EnumSetting<?>) setting(zoom, "Transition in")).getValueName());
        assertEquals(16, saved("Zoom").getAsJsonObject("settings").get("Initial zoom").getAsInt());

        // Reset puts every setting back; the master switch flips the module.
        GameHost.act("click 773 89");
        assertEquals(67, zoomKey.getKey());
        assertEquals(-1, zoom.getToggleKey().getKey());
        assertEquals(4, initial.getValue());
        assertFalse(((BooleanSetting) setting(zoom, "Toggle")).getValue());
        boolean was = zoom.isEnabled();
        GameHost.act("click 824 89");
        assertEquals(!was, zoom.isEnabled());
    }

    @Test
    void stringAndColourSettingsInASubmenuWithThePicker() {
        Module wm = GameHost.module("Watermark");
        StringSetting text = (StringSetting) setting(wm, "Text");
        ColorSetting color1 = (ColorSetting) setting(wm, "Text color 1");
        GameHost.act("click 300 89", "type watermark", "click 230 180");

        // String field (left of the row's submenu chevron): Backspace and typing, cut at 32 chars.
        GameHost.act("click 750 168");
        for (int i = 0; i < 6; i++) GameHost.act("key BACKSPACE");
        GameHost.act("type Nova", "key ENTER");
        assertEquals("Nova", text.getValue());
        GameHost.act("click 750 168", "type " + "x".repeat(40), "key ENTER");
        assertEquals(32, text.getValue().length());

        // The chevron opens the children; the swatch opens the picker (anchored at 606,140).
        String out = GameHost.act("click 825 168", "screen");
        assertTrue(out.contains("text: Watermark › Text") && out.contains("text: Rainbow"), out);
        out = GameHost.act("click 819 168", "screen");
        assertTrue(out.contains("text: #B794F6"), out);
        GameHost.act("click 670 270", "type 22cc88");
        assertEquals(0xFF22CC88, color1.getARGB());
        GameHost.act("click 618 152");   // top-left of the saturation/value square: white
        assertEquals(0xFFFFFFFF, color1.getARGB());
        GameHost.act("click 628 296");   // the first preset swatch
        assertEquals(0xFFB794F6, color1.getARGB());
        // A click outside closes the picker and does nothing else; Esc peels back one layer at a time.
        GameHost.act("click 200 400");
        assertEquals(0xFFB794F6, color1.getARGB());
        out = GameHost.act("key ESCAPE", "screen");
        assertTrue(out.contains("text: Subtitle"), out);
        GameHost.act("key ESCAPE", "key ESCAPE");
        assertNull(GameHost.mc().field_1755);
        wm.resetDefaults(null);
    }
}

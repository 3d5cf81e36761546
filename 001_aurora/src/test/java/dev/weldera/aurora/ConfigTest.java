/*
 * Checks ConfigManager round trips through config/aurora.json under the host's run folder. Each
 * test sets module state through the shared GameHost modules, writes or saves the file, loads,
 * then reads the modules back, so every check depends on load rather than on leftover state.
 */
package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** config/aurora.json saved and loaded, the .bak fallback, old names migrated. */
class ConfigTest {
    /**
     * The same config folder ConfigManager writes to, as BootTest confirms for aurora.json.
     */
    private static Path file(String name) {
        return GameHost.run().resolve("config").resolve(name);
    }

    @Test
    void saveWritesEveryModuleAndLoadReadsItBack() throws Exception {
        Module fps = GameHost.module("FPS");
        fps.setEnabled(true);
        // 72 is above the mouse-button codes 0-7, so it is stored as a keyboard bind under the
        // "Keybind" setting.
        fps.getToggleKey().setKey(72);
        ConfigManager.save();
        JsonObject modules = JsonParser.parseString(Files.readString(file("aurora.json"))).getAsJsonObject().getAsJsonObject("modules");
        // 45 matches the module count BootTest asserts, so the save writes one entry per module.
        assertEquals(45, modules.size());
        assertEquals(72, modules.getAsJsonObject("FPS").getAsJsonObject("settings").get("Keybind").getAsInt());

        // Changed after saving so only the load can bring the saved values back.
        fps.setEnabled(false);
        fps.getToggleKey().setKey(-1);
        ConfigManager.load();
        assertTrue(fps.isEnabled());
        assertEquals(72, fps.getToggleKey().getKey());
    }

    @Test
    void brokenConfigFallsBackOnTheBackupOfTheLastGoodLoad() throws Exception {
        Module fps = GameHost.module("FPS");
        String good = "{\"modules\":{\"FPS\":{\"enabled\":true}}}";
        Files.writeString(file("aurora.json"), good);
        ConfigManager.load();
        // A load that parses leaves an exact copy of the file as aurora.json.bak.
        assertEquals(good, Files.readString(file("aurora.json.bak")));

        fps.setEnabled(false);
        // A truncated object and an empty file are both broken: the module is restored from the
        // backup and the backup's text is written back over aurora.json.
        for (String broken : new String[] {"{\"modules\": {", ""}) {
            Files.writeString(file("aurora.json"), broken);
            ConfigManager.load();
            assertTrue(fps.isEnabled());
            assertEquals(good, Files.readString(file("aurora.json")));
            // Reset so the next broken input has to restore it again.
            fps.setEnabled(false);
        }
    }

    @Test
    void oldModuleNamesAreMigrated() throws Exception {
        GameHost.module("Armor HUD").setEnabled(false);
        GameHost.module("Hide Armor").setEnabled(false);
        Module gui = GameHost.module("GUI Tweaks");
        gui.setEnabled(false);
        // The current name wins over the old one; the old GUI parts fold into GUI Tweaks.
        Files.writeString(file("aurora.json"), "{\"modules\":{\"Armour HUD\":{\"enabled\":true},"
                + "\"Hide Armour\":{\"enabled\":true},\"Hide Armor\":{\"enabled\":false},"
                + "\"Presets\":{\"settings\":{\"Keybind\":80}},"
                + "\"Hotbar\":{\"enabled\":true,\"settings\":{\"Hide Selector\":true}}}}");
        ConfigManager.load();
        // "Armour HUD" carries over to "Armor HUD"; for Hide Armor the current entry's false beats
        // the old true.
        assertTrue(GameHost.module("Armor HUD").isEnabled());
        assertFalse(GameHost.module("Hide Armor").isEnabled());
        // The old Presets entry's Keybind 80 lands on Profiles.
        assertEquals(80, GameHost.module("Profiles").getToggleKey().getKey());
        assertTrue(gui.isEnabled());
        assertTrue(gui.getSettings().stream().anyMatch(s -> s.getName().equals("Hide Selector") && ((BooleanSetting) s).getValue()));
    }
}

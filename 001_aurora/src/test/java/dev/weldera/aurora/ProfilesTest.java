package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.PresetsScreen;
import dev.weldera.aurora.module.Module;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Profiles, from the menu's Profiles nav chip (960x540 units; slab at 100,40). Rows of the list
 * are at x 116, y 86 + 38 per row; Apply, Share code and Delete at y 198; the name field, capture
 * chips, Save new and Import code at y 462.
 */
class ProfilesTest {
    private static String act(String... lines) {
        return GameHost.act(lines);
    }

    @Test
    void saveApplyShareImportRenameAndDelete() throws Exception {
        GameHost.fresh();
        Module fps = GameHost.module("FPS");
        fps.setEnabled(true);
        act("window 1920 1080", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL", "tick");
        String out = act("click 781 62", "screen");
        assertTrue(out.contains("screen -> PresetsScreen") && out.contains("text: No profiles yet"), out);

        // A name is needed; saving copies the config into config/aurora-profiles/<name>.
        out = act("click 700 473", "screen");
        assertTrue(out.contains("text: Give it a name first."), out);
        out = act("click 190 473", "type PvP", "key ENTER", "screen");
        assertTrue(out.contains("text: Saved \"PvP\"") && out.contains("text: Mod configs need a restart to fully apply."), out);
        assertTrue(Files.isRegularFile(GameHost.run().resolve("config/aurora-profiles/PvP/config/aurora.json")));

        // Apply brings the saved module state back and marks the profile active.
        fps.setEnabled(false);
        out = act("click 406 209", "screen");
        assertTrue(out.contains("text: Loaded \"PvP\" (restart to apply mod configs)"), out);
        assertTrue(fps.isEnabled());

        // Share code to the clipboard; importing it again does not overwrite: the name gets " (2)".
        out = act("click 520 209");
        assertTrue(out.contains("clipboard: DTPROF1:"), out);
        out = act("click 800 473", "screen");
        assertTrue(out.contains("text: Imported \"PvP (2)\""), out);

        // Rename the selected (first) row with its pencil, then delete it with two clicks.
        act("click 311 103");
        for (int i = 0; i < 8; i++) act("key BACKSPACE");
        out = act("type Ranked", "key ENTER", "screen");
        assertTrue(out.contains("text: Renamed to \"Ranked\"") && out.contains("text: Ranked\n"), out);
        out = act("click 634 209", "screen");
        assertTrue(out.contains("text: Sure?"), out);
        out = act("click 634 209", "screen");
        assertTrue(out.contains("text: Deleted \"Ranked\"") && !out.contains("text: Ranked\n"), out);
        assertTrue(out.contains("text: PvP\n"), out);
    }

    @Test
    void badCodesEmptyClipboardAndEmptyCaptureAreRefused() {
        GameHost.fresh();
        GameHost.mc().method_1507(new PresetsScreen());
        act("window 1920 1080");
        GameHost.mc().field_1774.method_1455("");
        assertTrue(act("click 800 473", "screen").contains("text: The clipboard is empty."));
        GameHost.mc().field_1774.method_1455("DTPROF1:not-base64!");
        assertTrue(act("click 800 473", "screen").contains("text: Import failed:"));
        GameHost.mc().field_1774.method_1455("hello");
        assertTrue(act("click 800 473", "screen").contains("text: Import failed: Not an Aurora preset code"));
        // Every capture chip off: nothing to save.
        act("click 302 473", "click 362 473", "click 425 473", "click 482 473", "click 190 473", "type Empty", "key ENTER");
        String out = act("screen");
        assertTrue(out.contains("text: Pick at least one thing to capture."), out);
        assertFalse(Files.exists(GameHost.run().resolve("config/aurora-profiles/Empty")));
    }

    @Test
    void profilesModuleKeyOpensTheScreen() {
        // Profiles never switches on; its toggle opens the screen (with no parent, so Esc closes it).
        GameHost.fresh();
        Module profiles = GameHost.module("Profiles");
        profiles.getToggleKey().setKey(80);
        act("join", "press P", "tick", "release P");
        assertInstanceOf(PresetsScreen.class, GameHost.mc().field_1755);
        assertFalse(profiles.isEnabled());
        act("key ESCAPE", "tick");
        assertNull(GameHost.mc().field_1755);
        profiles.getToggleKey().setKey(-1);
    }
}

package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pause menu and the title screen, restyled when they open (window 427x240 GUI units). */
class MenuRestyleTest {
    @BeforeEach
    void fresh() {
        GameHost.fresh();
    }

    @Test
    void pauseMenuHidesEntriesAndShowsModulesAndAnIconRow() {
        String out = GameHost.act("pause", "screen");
        for (String hidden : new String[] {"Back to Game", "Advancements", "Statistics"}) assertFalse(out.contains(hidden), out);
        assertTrue(out.contains("widget 135,90 156x26 \"Modules\""), out);
        // Options, Disconnect, Cosmetics, HUD Editor: one centred row of 20 px icons, labels in tooltips.
        assertTrue(out.contains("widget 164,122 20x20 \"\" tooltip \"Options...\""), out);
        assertTrue(out.contains("widget 190,122 20x20 \"\" tooltip \"Disconnect\""), out);
        assertTrue(out.contains("widget 216,122 20x20 \"\" tooltip \"Cosmetics\""), out);
        assertTrue(out.contains("widget 242,122 20x20 \"\" tooltip \"HUD Editor\""), out);
        assertTrue(GameHost.act("click 200 100").contains("screen -> AuroraScreen"));
        assertTrue(GameHost.act("pause", "click 250 130").contains("screen -> HudEditorScreen"));
    }

    @Test
    void titleScreenAddsAuroraAndHidesRealmsCopyrightAndIcons() {
        String out = GameHost.act("title", "screen");
        assertFalse(out.contains("Realms") || out.contains("Copyright"), out);
        // Singleplayer, Multiplayer, then ours; Quit 8 px below the column; Options an icon at the corner.
        assertTrue(out.contains("widget 113,78 200x20 \"Singleplayer\""), out);
        assertTrue(out.contains("widget 113,103 200x20 \"Multiplayer\""), out);
        assertTrue(out.contains("widget 113,128 200x20 \"\u2726 Aurora\""), out);
        assertTrue(out.contains("widget 113,161 200x20 \"Quit Game\""), out);
        assertTrue(out.contains("widget 8,8 20x20 \"\"\n"), out);
        assertTrue(GameHost.act("click 150 135").contains("screen -> AuroraScreen"));
    }
}

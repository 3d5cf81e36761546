package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.AuroraScreen;
import dev.weldera.aurora.gui.ItemHighlighterScreen;
import dev.weldera.aurora.hud.ItemHighlights;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2960;

/**
 * The Item Highlighter (GUI Tweaks options, Inventory tab, "Item Highlighter") and its item
 * picker, in a world, at 960x540 units. The highlighter's side panel starts at x 656; the picker's
 * grid at 260,118 with 30-unit cells.
 */
class ItemHighlighterTest {
    private static final class_2960 CROSSBOW = class_2960.method_60656("crossbow");

    @Test
    void addAnItemFromThePickerAndEditItsHighlight() throws Exception {
        GameHost.fresh();
        GameHost.act("window 1920 1080", "join", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL", "tick");
        String out = GameHost.act("click 300 89", "type gui tweaks", "click 230 180", "click 479 128", "screen");
        // The golden apple is highlighted out of the box.
        assertTrue(out.contains("text: Item Highlighter") && out.contains("text: 1 items"), out);
        GameHost.act("click 798 301");
        assertInstanceOf(ItemHighlighterScreen.class, GameHost.mc().field_1755);
        assertTrue(GameHost.act("screen").contains("text: item.minecraft.golden_apple"));

        // The picker lists every item (no creative tabs here); its search is focused on open.
        out = GameHost.act("click 374 98", "screen");
        assertTrue(out.contains("screen -> ItemPickerScreen") && out.contains("text: All items"), out);
        GameHost.act("type crossbow", "click 273 131");
        assertInstanceOf(ItemHighlighterScreen.class, GameHost.mc().field_1755);
        ItemHighlights.Key key = new ItemHighlights.Key(CROSSBOW, null);
        assertEquals(ItemHighlights.Highlight.DEFAULT, ItemHighlights.all().get(key));

        // Applies to: Any -> each enchantment the item takes -> Any; right-click goes back.
        out = GameHost.act("click 744 204", "screen");
        assertTrue(out.contains("text: enchantment.minecraft.multishot"), out);
        GameHost.act("click 744 204 1");
        assertTrue(ItemHighlights.all().containsKey(key));

        // Style cycles, a swatch sets the colour, the pulse slider runs 0..3 in 0.05 steps.
        GameHost.act("click 744 238", "click 687 270", "click 700 300");
        ItemHighlights.Highlight h = ItemHighlights.get(key);
        assertEquals(ItemHighlights.Style.Glow, h.style());
        assertEquals(0xFF6B6B, h.rgb());
        assertEquals(0.75, h.pulse(), 1e-9);
        assertTrue(Files.readString(GameHost.run().resolve("config/aurora.json")).contains("minecraft:crossbow"));

        // Remove, then back to the options, whose button counts the entries.
        GameHost.act("click 374 98", "type pearl", "click 273 131", "click 744 462");
        assertEquals(2, ItemHighlights.all().size());
        out = GameHost.act("key ESCAPE", "screen");
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
        assertTrue(out.contains("text: 2 items"), out);
    }
}

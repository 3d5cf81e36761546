package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.chat.EmojiSuggest;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.gui.CosmeticsScreen;
import dev.weldera.aurora.module.modules.ChatModule;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5498;

/** The wardrobe's sections worn on the player; the chat tag and the :shortcode completion. */
class WardrobeTest {
    private final class_310 mc = GameHost.mc();

    // In a 1280x800 window (640x400 GUI) the 592x352 wardrobe sits at (24, 24): sidebar rows every 24
    // from y 89 at x 106; the grid's second tile (the first design, after None) around (310, 130) with
    // its colourway swatches at y 176; the search box at (300, 80); the sidebar footer at (106, 340).
    private static String section(int row) {
        return "click 106 " + (89 + 24 * row);
    }

    private static final String FIRST_DESIGN = "click 310 130", SEARCH = "click 300 80", HIDE_OTHERS = "click 106 340";

    private long drawn() {
        String out = GameHost.act("world");
        assertFalse(out.contains("error:"), out);
        return Long.parseLong(out.substring(out.indexOf("world: ") + 7).split(" ")[0]);
    }

    @Test
    void sectionsWearWhatIsPicked() throws Exception {
        GameHost.fresh();
        mc.method_22683().resize(1280, 800, 2);
        GameHost.act("join");
        mc.method_1507(new CosmeticsScreen(null));
        GameHost.act("screen");

        Wings.Wing wing = Wings.all().iterator().next();
        GameHost.act(section(1), FIRST_DESIGN);
        assertEquals(wing.id(), Cosmetics.getOwnWings());
        // Five swatches of 9 with gaps of 3, centred in the 76-wide tile from x 272: the second.
        GameHost.act("click 297 176");
        assertEquals(wing.id() + "." + wing.ways().get(1).id(), Cosmetics.getOwnWings());
        GameHost.act(section(2), FIRST_DESIGN);
        assertEquals("halo", Cosmetics.getOwnHat());
        // Search narrows the grid: None, then the one match.
        GameHost.act(SEARCH, "type crown", FIRST_DESIGN);
        assertEquals("crown", Cosmetics.getOwnHat());
        GameHost.act(SEARCH, "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE");
        GameHost.act(section(3), FIRST_DESIGN);
        assertEquals("ribbon", Cosmetics.getOwnTrail());
        GameHost.act(section(6), FIRST_DESIGN);
        assertEquals("kitten", Cosmetics.getOwnPet());
        GameHost.act(section(8), FIRST_DESIGN);
        assertEquals("smile", Cosmetics.getOwnChatTag());
        // A kill or mace effect picked plays on oneself at once.
        GameHost.act(section(4), FIRST_DESIGN);
        assertEquals(KillEffects.all().get(0).id(), Cosmetics.getOwnKillEffect());
        assertTrue(drawn() > 0);
        GameHost.act(section(5), FIRST_DESIGN);
        assertEquals(MaceEffects.all().get(0).id(), Cosmetics.getOwnMaceEffect());
        GameHost.act(HIDE_OTHERS);
        assertFalse(Cosmetics.showOthers());
        GameHost.act(HIDE_OTHERS);
        assertTrue(Cosmetics.showOthers());

        JsonObject saved = JsonParser.parseString(Files.readString(GameHost.run().resolve("config/aurora.json")))
                .getAsJsonObject().getAsJsonObject("cosmetics");
        assertEquals("crown", saved.get("hat").getAsString());
        assertEquals("kitten", saved.get("pet").getAsString());

        // Worn in the world: seen from behind once the effects have faded, and nothing once taken off.
        GameHost.act("key ESCAPE", "tick 65");
        assertNull(mc.field_1755);
        mc.field_1690.method_31043(class_5498.field_26665);
        GameHost.act("tick 5");
        assertTrue(drawn() > 0);
        Cosmetics.setOwnWings("");
        Cosmetics.setOwnHat("");
        Cosmetics.setOwnPet("");
        Cosmetics.setOwnTrail("");
        GameHost.act("tick");
        assertEquals(0, drawn());
        mc.field_1690.method_31043(class_5498.FIRST_PERSON);
    }

    @Test
    void chatTagAndShortcodeCompletion() {
        GameHost.fresh();
        GameHost.act("join");
        // With the Chat module on, a chat line's sender, found in the player list, gets the tag they wear in front.
        GameHost.module("Chat").setEnabled(true);
        Cosmetics.setOwnChatTag("fire");
        String name = mc.method_1548().method_1676();
        // (After the badge glyph, which goes first.)
        String line = ChatModule.get().decorate(class_2561.method_43470("<" + name + "> hi")).getString();
        assertTrue(line.endsWith(" \uD83D\uDD25 <" + name + "> hi"), line);
        Cosmetics.setOwnChatTag("");
        assertFalse(ChatModule.get().decorate(class_2561.method_43470("<" + name + "> hi")).getString().contains("\uD83D\uDD25"));
        GameHost.module("Chat").setEnabled(false);

        // ":sm" before the caret opens the strip; Tab completes the highlighted match, text after the caret stays.
        EmojiSuggest.update("hi :sm there", 6);
        assertTrue(EmojiSuggest.open());
        assertEquals("hi \uD83D\uDE42 there", EmojiSuggest.complete("hi :sm there", 6));
        assertEquals(5, EmojiSuggest.caret());
        // A completion asked for after Backspace shortened the text, before the next update, gives nothing.
        EmojiSuggest.update("hi :sm", 6);
        assertNull(EmojiSuggest.complete("hi", 2));
        // The arrows move the highlight; Esc dismisses it until the shortcode changes.
        EmojiSuggest.update("a :s", 4);
        EmojiSuggest.move(1);
        assertEquals("a \uD83D\uDE41", EmojiSuggest.complete("a :s", 4));
        EmojiSuggest.dismiss();
        EmojiSuggest.update("a :s", 4);
        assertFalse(EmojiSuggest.open());
        EmojiSuggest.update("a :sa", 5);
        assertTrue(EmojiSuggest.open());
        // A space or an unknown code closes it.
        EmojiSuggest.update("a : s", 5);
        assertFalse(EmojiSuggest.open());
        EmojiSuggest.update("a :zzz", 6);
        assertFalse(EmojiSuggest.open());
    }
}

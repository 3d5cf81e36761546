package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.gui.EmotePickerScreen;
import dev.weldera.aurora.gui.EmotePoseEditorScreen;
import dev.weldera.aurora.gui.EmoteWheelScreen;
import dev.weldera.aurora.module.setting.ActionSetting;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_5498;

/** An imported emote hung on the wheel (key B) through the picker, played until its clip ends, stopped, and posed. */
class EmotesTest {
    private final class_310 mc = GameHost.mc();

    // Slot 1 sits straight above the wheel's centre, 85 units out; the picker's first tile and its
    // "Set slot" button in the 379x192 window the 427x240 GUI leaves.
    private static final String SLOT_1 = "213 35", FIRST_TILE = "52 133", SET_SLOT = "282 176";

    @Test
    void importedEmoteOnTheWheelPlaysUntilItsClipEnds() throws Exception {
        GameHost.fresh();
        GameHost.act("join");
        // A one-second clip that plays once, dropped in the import folder.
        Path dir = GameHost.run().resolve("config/aurora-emotes");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("wave.json"), """
                {"name": "Wave", "emote": {"isLoop": false, "endTick": 20, "degrees": true, "moves": [
                  {"tick": 0, "rightArm": {"pitch": -150}}, {"tick": 10, "rightArm": {"pitch": -120}}]}}""");
        GameHost.act("tick");
        assertEquals("Wave", Emotes.get("im_wave").label());
        assertTrue(Files.exists(GameHost.run().resolve("config/aurora-emotes.json")));

        // B opens the wheel; released over the empty first slot, it opens the picker for it.
        GameHost.act("press B", "tick", "scroll " + SLOT_1 + " 0", "release B", "tick");
        assertInstanceOf(EmotePickerScreen.class, mc.field_1755);
        // Picking the tile plays it at once; setting the slot returns to the wheel and stops it.
        GameHost.act("click " + FIRST_TILE);
        assertEquals("im_wave", Cosmetics.getOwnEmote());
        GameHost.act("click " + SET_SLOT);
        assertEquals("im_wave", Cosmetics.wheelSlot(0));
        assertEquals("", Cosmetics.getOwnEmote());
        assertInstanceOf(EmoteWheelScreen.class, mc.field_1755);
        assertTrue(Files.readString(GameHost.run().resolve("config/aurora.json")).contains("im_wave"));

        // A click on the slot plays it: the layer animates the player, seen from behind.
        GameHost.act("scroll " + SLOT_1 + " 0", "click " + SLOT_1, "tick 2");
        assertNull(mc.field_1755);
        assertEquals("im_wave", Cosmetics.getOwnEmote());
        assertNotNull(Emotes.activePose(mc.field_1724));
        assertEquals(class_5498.field_26665, mc.field_1690.method_31044());
        // The clip ends after its 20 ticks, and the emote with it; the view comes back.
        GameHost.act("tick 30");
        assertNull(Emotes.activePose(mc.field_1724));
        assertEquals("", Cosmetics.getOwnEmote());
        assertEquals(class_5498.FIRST_PERSON, mc.field_1690.method_31044());

        // Choosing the emote that plays stops it.
        GameHost.act("press B", "tick", "scroll " + SLOT_1 + " 0", "release B", "tick", "tick");
        assertEquals("im_wave", Cosmetics.getOwnEmote());
        GameHost.act("press B", "tick", "scroll " + SLOT_1 + " 0", "release B", "tick", "tick");
        assertEquals("", Cosmetics.getOwnEmote());
    }

    @Test
    void poseEditorSavesToTheEmoteFile() throws Exception {
        GameHost.fresh();
        GameHost.act("join");
        Files.createDirectories(GameHost.run().resolve("config/aurora-emotes"));
        Files.writeString(GameHost.run().resolve("config/aurora-emotes/bow.json"), """
                {"emote": {"endTick": 40, "isLoop": true, "moves": [{"tick": 0, "head": {"pitch": 0.5}}]}}""");
        GameHost.act("tick");
        ActionSetting edit = (ActionSetting) GameHost.module("Emotes").getSettings().stream()
                .filter(s -> s.getName().equals("Edit pose")).findFirst().orElseThrow();
        // Nothing playing: the editor asks for an emote first.
        edit.run();
        assertNull(mc.field_1755);

        Cosmetics.setOwnEmote("im_bow");
        edit.run();
        assertInstanceOf(EmotePoseEditorScreen.class, mc.field_1755);
        // The first row is the hip fold: two nudges right, then S saves.
        GameHost.act("key RIGHT", "key RIGHT", "key S");
        JsonArray rows = JsonParser.parseString(Files.readString(GameHost.run().resolve("config/aurora-emotes.json")))
                .getAsJsonObject().getAsJsonArray("im_bow");
        float[] pose = new float[Emotes.SLOTS];
        Emotes.pose("im_bow", 0f, pose);
        assertEquals(0.1f, pose[Emotes.HIP_BEND], 1e-4);
        assertEquals(0.5f, pose[Emotes.HEAD], 1e-4);
        assertEquals(2, rows.size());
        GameHost.act("key ESCAPE");
        assertNull(mc.field_1755);
        Cosmetics.setOwnEmote("");
    }
}

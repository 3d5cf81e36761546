package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.module.Module;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A module's toggle key flips it in game, shows the ON/OFF toast and saves the config. */
class ToggleKeysTest {
    @Test
    void toggleKeyFlipsModulesOncePerPressOutsideScreens() throws Exception {
        GameHost.fresh();
        // Keystrokes polls keys through GLFW, which needs a real window; its HUD would stop the rest.
        GameHost.module("Keystrokes").setEnabled(false);
        Module fps = GameHost.module("FPS"), ping = GameHost.module("Ping");
        fps.getToggleKey().setKey(GLFW.GLFW_KEY_G);
        ping.getToggleKey().setKey(GLFW.GLFW_KEY_G);
        GameHost.act("join");

        String out = GameHost.act("press G", "tick");
        // One key toggles every module bound to it.
        assertTrue(fps.isEnabled() && ping.isEnabled());
        assertTrue(out.contains("FPS | ON") && out.contains("Ping | ON"), out);
        JsonObject saved = JsonParser.parseString(Files.readString(GameHost.run().resolve("config/aurora.json"))).getAsJsonObject();
        assertTrue(saved.getAsJsonObject("modules").getAsJsonObject("FPS").get("enabled").getAsBoolean());

        // Held, or pressed while a screen is open, or still held when it closes: nothing.
        GameHost.act("tick 2", "release G", "pause", "press G", "tick", "key ESCAPE", "tick", "release G", "tick");
        assertTrue(fps.isEnabled());

        out = GameHost.act("press G", "tick", "release G");
        assertFalse(fps.isEnabled());
        assertTrue(out.contains("FPS | OFF"), out);
    }
}

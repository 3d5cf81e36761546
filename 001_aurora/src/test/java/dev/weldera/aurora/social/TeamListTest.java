package dev.weldera.aurora.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.gui.TeamListScreen;
import dev.weldera.aurora.module.modules.HitboxesModule;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;
import dev.weldera.stubs.host.ExampleHost;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_742;

/** The Hitboxes teammate list, edited in its window through typed keys and clicks. */
class TeamListTest {
    // The client's background threads may still write here when the test ends: left in place.
    @TempDir(cleanup = CleanupMode.NEVER) static Path dir;

    @Test
    void teammatesAddedEditedRemoved() throws Exception {
        // The mod booted by the example host, so the list is saved with the config.
        class_310 mc = ExampleHost.start(dir).client();
        HitboxesModule hitboxes = (HitboxesModule) Aurora.INSTANCE.getModuleManager().getModules().stream()
                .filter(m -> m.getName().equals("Hitboxes")).findFirst().orElseThrow();
        class_437 parent = mc.field_1755;
        ((BooleanSetting) setting(hitboxes, BooleanSetting.class, "Teams")).setValue(true);
        StringSetting stored = (StringSetting) setting(hitboxes, StringSetting.class, "Teammates");
        ((ActionSetting) setting(hitboxes, ActionSetting.class, "Teammates")).run();
        TeamListScreen screen = (TeamListScreen) mc.field_1755;

        // Added one by one; a name already there, in any case, is not added twice; only name characters are typed.
        type(screen, "Steve");
        key(screen, GLFW.GLFW_KEY_ENTER);
        type(screen, "alex-2");
        key(screen, GLFW.GLFW_KEY_ENTER);
        type(screen, "STEVE");
        key(screen, GLFW.GLFW_KEY_ENTER);
        assertEquals("Steve,alex2", stored.getValue());
        assertTrue(hitboxes.isTeammate(player("steve")));
        assertFalse(hitboxes.isTeammate(player("Blake")));

        // The first row is clicked to edit it; the second row's cross removes it.
        int x = (screen.field_22789 - 300) / 2, y = (screen.field_22790 - 240) / 2;
        click(screen, x + 30, y + 80);
        for (int i = 0; i < 5; i++) key(screen, GLFW.GLFW_KEY_BACKSPACE);
        type(screen, "Sam");
        key(screen, GLFW.GLFW_KEY_ENTER);
        assertEquals("Sam,alex2", stored.getValue());
        click(screen, x + 16 + 268 - 12, y + 74 + 24 + 10);
        assertEquals("Sam", stored.getValue());
        assertTrue(hitboxes.isTeammate(player("SAM")));
        assertFalse(hitboxes.isTeammate(player("Steve")));

        // Escape closes it; every change was already saved.
        key(screen, GLFW.GLFW_KEY_ESCAPE);
        assertSame(parent, mc.field_1755);
        assertTrue(Files.readString(dir.resolve("config/aurora.json")).contains("\"Sam\""));
    }

    static Setting setting(HitboxesModule m, Class<?> kind, String name) {
        return m.getSettings().stream().filter(s -> kind.isInstance(s) && s.getName().equals(name)).findFirst().orElseThrow();
    }

    static void type(TeamListScreen screen, String text) {
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }

    static void key(TeamListScreen screen, int key) {
        screen.method_25404(new class_11908(key, 0, 0));
    }

    static void click(TeamListScreen screen, double x, double y) {
        screen.method_25402(new class_11909(x, y, new class_11910(0, 0)), false);
    }

    static class_742 player(String name) {
        return new class_742(new class_638(), new GameProfile(java.util.UUID.randomUUID(), name));
    }
}

/*
 * Checks that off Windows the music module's media bridge reports "Windows only" and that the
 * module's HUD render draws just that one string. On Windows the test is skipped.
 */
package dev.weldera.aurora.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dev.weldera.aurora.module.modules.MusicPlayerModule;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** The media bridge is Windows' own; elsewhere the panel says so. */
class MusicPlayerTest {
    @Test
    void offWindowsThePanelSaysWindowsOnly() {
        // An assumption, not an assertion: on Windows the test is reported as skipped, not failed.
        assumeFalse(SmtcClient.isWindows());
        MusicPlayerModule music = new MusicPlayerModule();
        music.setEnabled(true);
        assertEquals("Windows only", SmtcClient.getStatus());
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746(new class_638(), new GameProfile(UUID.randomUUID(), "Alex"));
        // The context keeps every string drawn into it, so the assertion below also proves nothing
        // else was drawn.
        class_332 ctx = new class_332(854 / 2, 480 / 2);
        music.onHudRender(ctx);
        assertEquals(List.of("Windows only"), ctx.drawnStrings);
    }
}

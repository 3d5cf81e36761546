/*
 * Drives the shared host with key presses and checks which screen ends up open; each test starts
 * from no world and no screen, and the creator test puts back the flags it changes.
 */
package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.gui.AdminCreatorScreen;
import dev.weldera.aurora.gui.AuroraScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_433;

/** The menu key (Right Ctrl) and the creator key (F6). */
class MenuKeysTest {
    @BeforeEach
    void fresh() {
        // The host lives for the whole test JVM, so a world or screen left by an earlier test
        // would change what each key does.
        GameHost.fresh();
    }

    @Test
    void menuKeyOpensTheMenuAndClosesIt() {
        String out = GameHost.act("press RIGHT_CONTROL", "tick", "tick");
        assertTrue(out.contains("screen -> AuroraScreen"), out);
        // Held down, it acts once: the menu stays.
        assertInstanceOf(AuroraScreen.class, GameHost.mc().field_1755);
        // The second press closes it after the 150 ms close animation.
        out = GameHost.act("release RIGHT_CONTROL", "tick", "press RIGHT_CONTROL", "tick 5", "release RIGHT_CONTROL");
        assertTrue(out.contains("screen -> none"), out);
    }

    @Test
    void menuKeyLeavesAnotherScreenAlone() {
        // With the pause screen open, the menu key must not replace it.
        GameHost.act("pause", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL");
        assertInstanceOf(class_433.class, GameHost.mc().field_1755);
    }

    @Test
    void creatorKeyOpensOnlyForAdminsAndCreators() {
        // Both flags are cleared first, so F6 is refused whatever an earlier test set.
        Cosmetics.setAdmin(false);
        Cosmetics.setCreator(false);
        GameHost.act("press F6", "tick", "release F6", "tick");
        assertNull(GameHost.mc().field_1755);
        Cosmetics.setCreator(true);
        try {
            GameHost.act("press F6", "tick", "release F6");
            assertInstanceOf(AdminCreatorScreen.class, GameHost.mc().field_1755);
        } finally {
            // Reset even on failure, so later tests don't inherit creator rights.
            Cosmetics.setCreator(false);
        }
    }
}

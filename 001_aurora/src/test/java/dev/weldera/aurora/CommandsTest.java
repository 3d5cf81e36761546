package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.util.TotemPops;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /showpops and /auroracopy, typed as client commands. */
class CommandsTest {
    @BeforeEach
    void fresh() {
        GameHost.fresh();
    }

    @Test
    void showpopsListsPopsMostFirst() {
        String none = "chat: No totem pops recorded yet.\n";
        assertTrue(GameHost.act("command showpops").contains(none));
        GameHost.act("join");
        assertTrue(GameHost.act("command showpops").contains(none));
        // In the game an injector of ClientPlayNetworkHandlerMixin counts a pop; injectors are not applied here.
        UUID me = GameHost.mc().method_1548().method_44717();
        UUID stranger = UUID.fromString("0badc0de-0000-4000-8000-000000000001");
        TotemPops.onPop(stranger);
        TotemPops.onPop(me);
        TotemPops.onPop(me);
        String out = GameHost.act("command /showpops");
        // The stranger is not on the tab list: the first 8 characters of the UUID stand for the name.
        assertTrue(out.contains("chat: Totem pops:\nchat:   Player \u2716 2\nchat:   0badc0de \u2716 1\n"), out);
    }

    @Test
    void auroracopyCopiesTheNewestScreenshot() throws Exception {
        assertTrue(GameHost.act("command auroracopy").contains("chat: Couldn't copy: no screenshot found in screenshots/"));
        Path shot = GameHost.run().resolve("screenshots/2026-01-01_10.00.00.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", shot.toFile());
        String out = GameHost.act("command auroracopy");
        // With a display the image goes to the system clipboard; without one, its path goes to the game's.
        assertTrue(out.contains("chat: Screenshot copied to clipboard.") || out.contains("clipboard: " + shot), out);
    }
}

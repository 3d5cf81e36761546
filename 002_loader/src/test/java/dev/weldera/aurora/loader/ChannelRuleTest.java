/*
 * Checks when the launcher queries for updates anonymously: it does with no channel file or with
 * release in config/aurora-channel.txt, it does not with another channel, and it does with false
 * passed in (nothing cached) whatever the file says.
 */
package dev.weldera.aurora.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;

/** Off the release channel the launcher leaves updates to the in-game check. */
class ChannelRuleTest {
    @TempDir Path dir;

    @Test
    void checksOnReleaseOrWithoutPayload() throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        Path channel = dir.resolve("config/aurora-channel.txt");
        assertTrue(PayloadUpdater.shouldCheckAnonymously(true), "no channel remembered");
        Files.createDirectories(channel.getParent());
        // The trailing newline must not stop this from reading as release.
        Files.writeString(channel, "release\n");
        assertTrue(PayloadUpdater.shouldCheckAnonymously(true));
        Files.writeString(channel, "latest");
        assertFalse(PayloadUpdater.shouldCheckAnonymously(true));
        assertTrue(PayloadUpdater.shouldCheckAnonymously(false), "nothing cached");
    }
}

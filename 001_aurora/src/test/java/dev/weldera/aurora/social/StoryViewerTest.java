package dev.weldera.aurora.social;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.png;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.uuid;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.StoryViewerScreen;
import dev.weldera.stubs.host.ExampleHost;
import dev.weldera.stubs.servers.LocalServers;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** The author edits a story's caption in the viewer, as a player would through the example host. */
class StoryViewerTest {
    // The client's background threads may still write here when the test ends: left in place.
    @TempDir(cleanup = CleanupMode.NEVER) static Path dir;

    @Test
    void anEditedCaptionShowsInTheViewer() throws Exception {
        ExampleHost host = ExampleHost.start(dir);
        LocalServers servers = backend(dir);
        try {
            signIn("Alex");
            Path shot = Files.write(dir.resolve("shot.png"), png());
            assertNull(StoriesTest.done(d -> Stories.post(shot, "First light", "friends", 1, d)));
            StoriesTest.open(uuid("Alex"));
            host.act("window 1920 1080");
            host.client().method_1507(new StoryViewerScreen(null, uuid("Alex"), "Alex"));
            String out = host.act("screen");
            assertTrue(out.contains("text: First light\n"), out);

            // 1920x1080 at GUI scale 2: the 760x460 window sits at (100, 40), its footer at y 468 holds
            // Delete, Keep and Edit from the right; Edit spans x 712 to 748.
            out = host.act("click 730 472");
            assertTrue(host.act("screen").contains("text: Done\n"), out);
            host.act("type , later");
            host.act("key ENTER");
            await(() -> host.act("screen").contains("text: First light, later\n"));

            // The story shown is deleted elsewhere; laid out again, the viewer steps back to the one left.
            assertNull(StoriesTest.done(d -> Stories.post(shot, "Second", "friends", 1, d)));
            host.client().method_1507(new StoryViewerScreen(null, uuid("Alex"), "Alex"));
            StoriesTest.open(uuid("Alex"));
            host.act("key RIGHT");
            assertTrue(host.act("screen").contains("text: Second\n"));
            String second = Stories.storiesOf(uuid("Alex")).get(1).id();
            assertNull(StoriesTest.done(d -> Stories.delete(uuid("Alex"), second, d)));
            host.act("window 1920 1080");
            await(() -> host.act("screen").contains("text: First light, later\n"));
        } finally {
            servers.stop();
        }
    }
}

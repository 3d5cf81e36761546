package dev.weldera.aurora;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.json;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.post;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.stubs.servers.LocalServers;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The menu's "What's new" chip lists the releases pushed, newest first; a long entry unfolds and folds. */
class ChangelogTest {
    @Test
    void releasesListedExpandAndFold() throws Exception {
        GameHost.fresh();
        Path jar = Files.write(GameHost.run().resolve("served.jar"), "build 1".getBytes());
        LocalServers servers = backend(GameHost.run(), "--jar", jar.toString(), "--admin-password", "pw");
        try {
            // An admin elsewhere pushes two releases (plain HTTP).
            String token = post("/cosmetics/auth", json("uuid", uuid("Admin").toString(), "name", "Admin")).get("token").getAsString();
            post("/cosmetics/admin/unlock", json("token", token, "machine", "m", "password", "pw"));
            post("/cosmetics/admin/release", json("token", token, "machine", "m", "version", "1.0", "notes", "First"));
            post("/cosmetics/admin/release", json("token", token, "machine", "m", "version", "1.1", "notes", "one\ntwo\nthree\nfour"));
            signIn("Alex");
            // The backend has an admin password, so the menu's rail shows Admin too.
            await(Cosmetics::isAdminCapable);
            // 1920x1080 at GUI scale 2: the chip sits left of the six-chip rail, from x 608 to 684 at y 51.
            GameHost.act("window 1920 1080", "press RIGHT_CONTROL", "tick", "release RIGHT_CONTROL", "tick", "click 646 62");
            await(() -> GameHost.act("screen").contains("text: 1.0\n"));
            String out = GameHost.act("screen");
            int newest = out.indexOf("text: 1.1\n");
            assertTrue(newest >= 0 && newest < out.indexOf("text: 1.0\n") && out.contains("text: First\n"), out);
            assertTrue(out.contains("text: 2 more lines\n") && !out.contains("text: three\n"), out);
            // The first entry (from y 98 in the list) unfolds, then folds again.
            out = GameHost.act("click 300 120", "screen");
            assertTrue(out.contains("text: three\n") && out.contains("text: Show less\n"), out);
            out = GameHost.act("click 300 120", "screen");
            assertFalse(out.contains("text: three\n"), out);
        } finally {
            servers.stop();
        }
    }
}

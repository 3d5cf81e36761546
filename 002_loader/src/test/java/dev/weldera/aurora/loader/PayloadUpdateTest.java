/*
 * Runs a whole launch through onPreLaunch against a local HTTP host serving a jar with a forged
 * signature, then calls PayloadUpdater.update directly for a deleted file and a stopped server.
 * The cached payload must survive each case: the launch logs its refusal on System.err and leaves
 * the cache bytes unchanged, and update returns null.
 */
package dev.weldera.aurora.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.weldera.stubs.servers.LocalServers;
import net.fabricmc.loader.api.FabricLoader;

/** The update at launch, against the local payloads host (reached through payload.source). */
class PayloadUpdateTest {
    // AWT settles on headless (-Djava.awt.headless=true) before the launcher clears the
    // property, so no download window opens under test.
    static { GraphicsEnvironment.isHeadless(); }

    @TempDir Path dir;

    @Test
    void refusedDownload404AndServerDownAllKeepTheCache() throws Exception {
        Path served = dir.resolve("served.jar");
        Files.write(served, TestJars.jar("{\"id\":\"aurora\",\"version\":\"2\"}"));
        Files.writeString(PayloadSignature.sigFor(served), TestJars.FORGED);
        // The ports are passed as 0, and the HTTP one in use is read back through httpPort() for
        // payload.source.
        LocalServers servers = LocalServers.start("--jar", served.toString(),
                "--certs", dir.resolve("certs").toString(), "--https-port", "0", "--http-port", "0");
        FabricLoader.getInstance().setGameDir(dir);
        Path auroraDir = dir.resolve("config/aurora");
        Path cache = PayloadCache.current(auroraDir.resolve("payload"));
        byte[] old = TestJars.jar("{\"id\":\"aurora\",\"version\":\"1\"}");
        PayloadCache.write(cache, PayloadCache.Entry.of(old, TestJars.FORGED));
        Files.writeString(auroraDir.resolve("payload.source"), "http://payloads.example:" + servers.httpPort());

        // The whole start: downloaded, refused for its signature, the cached file left as it was.
        PrintStream err = System.err;
        var log = new ByteArrayOutputStream();
        // Log.warn and Log.error print to System.err, so it is swapped for a buffer; the finally
        // block restores it for later tests.
        System.setErr(new PrintStream(log, true));
        try {
            new AuroraLoader().onPreLaunch();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Downloaded payload is not signed by Aurora"), log.toString());
        assertArrayEquals(old, Files.readAllBytes(cache));

        PayloadCache.Entry cached = PayloadCache.Entry.of(old, TestJars.FORGED);
        Files.delete(served);
        // With served.jar deleted the host answers 404; after stop() nothing answers at all.
        assertNull(PayloadUpdater.update(cached, auroraDir), "404");
        servers.stop();
        assertNull(PayloadUpdater.update(cached, auroraDir), "server down");
    }
}

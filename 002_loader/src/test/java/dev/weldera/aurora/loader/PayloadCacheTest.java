/*
 * Writes TestJars payloads, none signed by a real key, into a temp folder. It checks that read
 * rejects them unsigned or forged and that promote deletes a forged staged jar. It also checks
 * that stage refuses a forged jar and that unstage deletes a staged file.
 */
package dev.weldera.aurora.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only a verified jar is read from the cache or promoted; staging and unstaging. */
class PayloadCacheTest {
    @TempDir Path dir;

    @Test
    void forgedOrUnsignedJarsAreNeitherReadNorPromoted() throws Exception {
        byte[] jar = TestJars.jar("{\"id\":\"aurora\"}");
        Path current = PayloadCache.current(dir);
        PayloadCache.write(current, PayloadCache.Entry.of(jar, null));
        assertNull(PayloadCache.read(dir), "unsigned");
        PayloadCache.write(current, PayloadCache.Entry.of(jar, TestJars.FORGED));
        assertNull(PayloadCache.read(dir), "forged");

        PayloadCache.write(PayloadCache.staged(dir), PayloadCache.Entry.of(TestJars.jar("{\"id\":\"other\"}"), TestJars.FORGED));
        PayloadCache.promote(dir);
        assertFalse(Files.exists(PayloadCache.staged(dir)));
        // The cached file still holds the first jar, because the forged staged jar was deleted
        // rather than moved over it.
        assertArrayEquals(jar, Files.readAllBytes(current));
    }

    @Test
    void stageRefusesForgedJarsAndUnstageRemovesTheStagedOne() throws Exception {
        // Ties stage and unstage to dir, whose staged path the assertions below then inspect.
        Payload.running(null, dir);
        assertFalse(Payload.stage(TestJars.jar("{\"id\":\"aurora\"}"), TestJars.FORGED));
        assertFalse(Files.exists(PayloadCache.staged(dir)));

        Files.write(PayloadCache.staged(dir), TestJars.jar("{\"id\":\"aurora\"}"));
        Payload.unstage();
        assertFalse(Files.exists(PayloadCache.staged(dir)));
    }
}

package dev.weldera.aurora.loader;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The payload jar running in this launch, and a place to stage a newer verified jar for the
 * next one.
 */
public final class Payload {
    /**
     * Set by running(); readers copy it to a local first, so the null check and the use see the
     * same entry.
     */
    private static volatile PayloadCache.Entry running;
    private static volatile Path dir;

    private Payload() {}

    static void running(PayloadCache.Entry entry, Path payloadDir) {
        running = entry;
        dir = payloadDir;
    }

    /** True when a payload has been handed over for this run. */
    public static boolean inMemory() { return running != null; }

    /** Hex SHA-256 of the running jar, or null when none is running. */
    public static String sha256() {
        PayloadCache.Entry e = running;
        return e == null ? null : e.sha();
    }

    /** A copy of the running jar's bytes, or null when none is running. */
    public static byte[] jar() {
        PayloadCache.Entry e = running;
        // A clone, so callers cannot alter the bytes held for the running payload.
        return e == null ? null : e.jar().clone();
    }

    /**
     * Stage a different jar to start the next game with, after checking its signature and that
     * it contains a mod json.
     *
     * @return true when the staged copy was written; false when no directory is known, the
     *         checks fail or the write fails
     */
    public static boolean stage(byte[] jar, String sig) {
        Path payloadDir = dir;
        if (payloadDir == null) return false;
        // Both the signature and the mod json check must pass before anything is written.
        if (!PayloadSignature.verify(jar, sig) || !PayloadCache.hasModJson(jar)) return false;
        try {
            PayloadCache.write(PayloadCache.staged(payloadDir), PayloadCache.Entry.of(jar, sig));
            return true;
        } catch (Exception e) {
            Log.error("Could not stage the downloaded payload", e);
            return false;
        }
    }

    /** Delete the staged jar, if there is one. */
    public static void unstage() {
        Path payloadDir = dir;
        if (payloadDir == null) return;
        // A failed delete is ignored and leaves the staged jar in place.
        try { Files.deleteIfExists(PayloadCache.staged(payloadDir)); } catch (Exception ignored) {}
    }
}

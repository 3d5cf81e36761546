package dev.weldera.aurora.loader;

import java.nio.file.Path;

/** The launcher's hand-off as its start makes it once the cached payload has passed its checks. */
public final class LaunchedPayload {
    private LaunchedPayload() {}

    public static void run(byte[] jar, String sig, Path payloadDir) {
        Payload.running(PayloadCache.Entry.of(jar, sig), payloadDir);
    }
}

package dev.weldera.aurora.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;

/** The launcher's payload update check. Cheap when already current (just the version
 *  probe); otherwise downloads the payload, verifies its checksum and signature and
 *  hands back the new entry. Everything times out and falls back to the cached copy,
 *  so a down host never blocks launch. */
final class PayloadUpdater {
    private PayloadUpdater() {}

    static final String BASE = "https://payloads.example";

    /// "<base>/cosmetics/payload/version", the latest sha256, size and sig,
    /// so an up-to-date client never downloads anything.
    private static final String VERSION_ENDPOINT = "/cosmetics/payload/version";
    private static final String PAYLOAD_ENDPOINT = "/cosmetics/payload";

    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * A non-blank payload.source file in auroraDir replaces BASE with its trimmed contents. An
     * absent, blank or unreadable file keeps BASE.
     */
    private static String base(Path auroraDir) {
        Path override = auroraDir.resolve("payload.source");
        try {
            if (!Files.isRegularFile(override)) return BASE;
            String url = Files.readString(override).trim();
            if (url.isEmpty()) return BASE;
            Log.info("Payload source overridden: " + url);
            return url;
        } catch (Exception e) {
            Log.error("Could not read the payload source override", e);
            return BASE;
        }
    }

    /// Move a file, replacing the target, retrying while something else briefly holds it.
    /// Throws the last IOException only if it outlasts the retries.
    static void moveWithRetry(Path src, Path dst) throws IOException {
        // 25 tries spaced 200 ms apart wait at most about 5 s.
        final int attempts = 25; // ~5 s in total
        final long waitMs = 200;
        IOException last = null;
        for (int i = 0; i < attempts; i++) {
            try { Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING); return; }
            catch (IOException e) { last = e; if (!sleep(waitMs)) break; }
        }
        // last is null only when no attempt ran.
        throw last != null ? last : new IOException("move failed");
    }

    private static boolean sleep(long ms) {
        try { Thread.sleep(ms); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /** Whether the launcher should check for a payload update itself, or leave that to
     *  the in-game check. It checks when there is no payload yet, or when the remembered
     *  channel is missing, empty or "release"; on any other channel it defers. */
    static boolean shouldCheckAnonymously(boolean havePayload) {
        // With nothing cached, the launcher always checks, whatever the channel.
        if (!havePayload) return true;
        try {
            Path file = FabricLoader.getInstance()
                    .getConfigDir().resolve("aurora-channel.txt");
            if (!Files.isRegularFile(file)) return true;
            String channel = Files.readString(file).trim();
            if (channel.isEmpty() || "release".equals(channel)) return true;
            Log.info("On the " + channel + " channel, leaving the payload to the in-game check");
            return false;
        } catch (Exception e) {
            Log.error("Could not read the remembered channel, checking anonymously", e);
            return true;
        }
    }

    /// Asks '/version' for the latest sha, downloads '/payload' (the jar) if it
    /// differs, then verifies its sha256 and signature.
    /// Returns the updated cache entry, or null to keep what's cached.
    /// Never throws, download failures fall back to the cache.
    static PayloadCache.Entry update(PayloadCache.Entry current, Path auroraDir) {
        // A first install gets a longer budget than an update.
        final Duration BUDGET = Duration.ofSeconds(45);
        final Duration FIRST_INSTALL_BUDGET = Duration.ofMinutes(3);
        boolean firstInstall = current == null;
        Progress ui = null;
        String base = base(auroraDir); // read the override dot-file at most once
        try {
            // On a first install the empty local sha can never equal the non-empty remote one, so
            // it always downloads.
            String local = firstInstall ? "" : current.sha();
            var res = HTTP.send(HttpRequest.newBuilder(URI.create(base + VERSION_ENDPOINT))
                            .timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any non-2xx answer keeps the cache, so a broken host never replaces a working
            // payload.
            if (res.statusCode() / 100 != 2) {
                Log.info("Version check returned " + res.statusCode() + ", keeping the current payload");
                return null;
            }
            String remote = jsonString(res.body(), "sha256");
            // Without an advertised sha there is nothing to check the download against, so nothing
            // is fetched.
            if (remote == null || remote.isEmpty()) {
                Log.info("Version response had no sha256, keeping the current payload");
                return null;
            }
            String sig = jsonString(res.body(), "sig");
            // remote is non-empty here, so local is non-empty when they match and substring runs
            // on a real sha.
            if (remote.equals(local)) {
                Log.info("Payload is up to date (" + local.substring(0, 8) + ")");
                return null;
            }
            Log.info(firstInstall
                    ? "No payload yet, downloading " + remote.substring(0, 8)
                    : "Payload update: " + local.substring(0, 8) + " -> " + remote.substring(0, 8));
            ui = Progress.open();
            if (ui != null) ui.status(firstInstall ? "Downloading Aurora..." : "Updating Aurora...");
            // size is 0 when absent or not a plain number. It only presizes the buffer and drives
            // the percentage.
            long size = jsonLong(res.body(), "size");

            ByteArrayOutputStream buf = new ByteArrayOutputStream(
                    size > 0 ? (int) size : 1 << 20);
            if (!download(base + PAYLOAD_ENDPOINT, buf, size, ui,
                    firstInstall ? FIRST_INSTALL_BUDGET : BUDGET)) {
                Log.warn("Payload download failed or timed out, keeping the current payload");
                return null;
            }
            PayloadCache.Entry got = PayloadCache.Entry.of(buf.toByteArray(), sig);
            // The downloaded entry's sha must equal the one /version advertised. Any mismatch
            // discards it.
            if (!remote.equals(got.sha())) {
                Log.warn("Payload failed checksum verification, discarded");
                return null;
            }
            // A tampered payload can't sign+hash clean, so it dies here.
            if (!PayloadSignature.verify(got.jar(), sig)) {
                Log.warn("Downloaded payload is not signed by Aurora, discarded");
                return null;
            }
            Log.info("Payload updated to " + remote.substring(0, 8) + ", applies this launch");
            return got;
        } catch (Throwable t) {
            Log.error("Payload update check failed, continuing to launch", t);
            return null;
        } finally {
            if (ui != null) ui.close();
        }
    }

    /// GET a payload file into a local path, reporting progress.
    /// false on any failure/timeout, so the caller falls back to what's cached,
    /// including a watchdog that force-closes the body past the budget.
    static boolean download(String url, Path to, long expected, Progress ui, Duration maxTime) {
        try (var out = Files.newOutputStream(to)) {
            return download(url, out, expected, ui, maxTime);
        } catch (IOException e) {
            Log.error("Download failed", e);
            return false;
        }
    }

    static boolean download(String url, OutputStream out, long expected, Progress ui,
                            Duration maxTime) {
        // One deadline bounds both the request timeout and the watchdog, so the whole download
        // fits in maxTime.
        long deadline = System.currentTimeMillis() + maxTime.toMillis();
        try {
            var res = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                            .timeout(maxTime).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            if (res.statusCode() / 100 != 2) return false;
            try (var in = res.body()) {
                // A watchdog force-closes the stream when reads stall past the budget.
                Thread watchdog = new Thread(() -> {
                    try {
                        long left = deadline - System.currentTimeMillis();
                        if (left > 0) Thread.sleep(left);
                        in.close();
                    } catch (InterruptedException ignored) {
                    } catch (Exception e) {
                        Log.error("Payload download watchdog failed", e);
                    }
                }, "aurora-payload-watchdog");
                // Daemon, so a sleeping watchdog never keeps the JVM alive.
                watchdog.setDaemon(true);
                watchdog.start();
                try {
                    byte[] buf = new byte[1 << 16];
                    long total = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        // Also checked between chunks, so a slow but steady body still stops at
                        // the deadline.
                        if (System.currentTimeMillis() > deadline) return false;
                        out.write(buf, 0, n);
                        total += n;
                        if (ui != null && expected > 0)
                            ui.progress((int) Math.min(100, total * 100 / expected));
                    }
                } finally {
                    // Wakes a sleeping watchdog so it exits without closing. The stream is closed
                    // by the try-with-resources anyway.
                    watchdog.interrupt();
                }
            }
            return true;
        } catch (Exception e) {
            Log.error("Payload download failed", e);
            return false;
        }
    }

    /// SHA-256 hex of a file.
    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (var in = Files.newInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // %02x keeps leading zeros, so byte 0x0a gives "0a" and the result is always 64 lowercase
        // hex chars.
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /// reads "key":"value" from a flat JSON body
    static String jsonString(String body, String key) {
        // Takes the first quoted occurrence of the key and ends at the next quote, with no escape
        // handling. {"sha256":"ab12"} gives "ab12".
        int i = body.indexOf("\"" + key + "\"");
        if (i < 0) return null;
        int q = body.indexOf('"', body.indexOf(':', i) + 1);
        int end = body.indexOf('"', q + 1);
        return q < 0 || end < 0 ? null : body.substring(q + 1, end);
    }

    /// reads "key": 123 from a flat JSON body (0 if absent)
    static long jsonLong(String body, String key) {
        int i = body.indexOf("\"" + key + "\"");
        if (i < 0) return 0;
        // Reads digits and spaces after the colon. "size": 1048576 gives 1048576. A quoted or
        // negative value parses as empty and gives 0.
        int c = body.indexOf(':', i) + 1;
        StringBuilder sb = new StringBuilder();
        while (c < body.length() && (Character.isDigit(body.charAt(c)) || body.charAt(c) == ' ')) {
            char ch = body.charAt(c++);
            if (ch != ' ') sb.append(ch);
        }
        try { return Long.parseLong(sb.toString()); } catch (Exception e) { return 0; }
    }
}

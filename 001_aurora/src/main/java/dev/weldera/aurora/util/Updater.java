package dev.weldera.aurora.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.loader.Payload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;

public final class Updater {

    private Updater() {
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    public static volatile String ready = "";

    private static volatile boolean checked;
    public static volatile boolean promptShown;

    private static int waited;
    private static final int RECHECK_TICKS = 20 * 30; // every 30 seconds

    // Client ticks since the last check.
    private static int sinceCheck;
    // Set while a check is running, so only one runs at a time.
    private static volatile boolean checking;

    public static void checkOnce() {
        if (!checked && CosmeticsSync.token() == null && ++waited < RECHECK_TICKS) {
            return;
        }
        if (!ready.isEmpty()) {
            checked = true;
            return;
        }
        boolean due = !checked || ++sinceCheck >= RECHECK_TICKS;
        if (!due || checking) {
            return;
        }
        checked = true;
        checking = true;
        sinceCheck = 0;
        Thread t = new Thread(() -> {
            try {
                check();
            } finally {
                checking = false;
            }
        }, "aurora-updater");
        t.setDaemon(true);
        t.start();
    }

    private static void check() {
        try {
            Path self = ownJar();
            if (self == null || !Files.isRegularFile(self)) {
                return;
            }
            String base = CosmeticsSync.baseUrl();
            if (base.isEmpty()) {
                return;
            }

            HttpResponse<String> res = HTTP.send(CosmeticsSync.bearer(
                    HttpRequest.newBuilder().uri(URI.create(base + "/cosmetics/version" + auth()))
                            .timeout(Duration.ofSeconds(10)).GET()).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() / 100 != 2) {
                return;
            }
            JsonObject body = JsonParser.parseString(res.body()).getAsJsonObject();
            if (!body.has("sha256")) {
                return;
            }

            String channel = body.has("channel") ? body.get("channel").getAsString() : "";
            if (!channel.isEmpty()) {
                rememberChannel(channel);
            }
            String remote = body.get("sha256").getAsString();
            // Under the launcher the running jar is its cached payload, which it checks and replaces itself.
            boolean launched = FabricLoader.getInstance().getModContainer("auroraloader").isPresent() && Payload.inMemory();
            String local = launched ? Payload.sha256() : sha256(self);
            if (remote.isEmpty() || remote.equals(local)) {
                return;
            }

            // Never downgrade: skip when the jar on disk is newer than the hosted build (with a minute of slack).
            if (body.has("built")) {
                long remoteBuilt = body.get("built").getAsLong();
                long localBuilt = Files.getLastModifiedTime(self).toMillis() / 1000;
                if (remoteBuilt + 60 < localBuilt) {
                    Aurora.LOG.info("Aurora update skipped: local build is newer than the channel");
                    return;
                }
            }

            Path staged = self.resolveSibling(self.getFileName() + ".new");
            Files.deleteIfExists(staged);
            HttpResponse<java.nio.file.Path> jar = HTTP.send(CosmeticsSync.bearer(
                    HttpRequest.newBuilder().uri(URI.create(base + "/cosmetics/jar" + auth()))
                            .timeout(Duration.ofSeconds(120)).GET()).build(),
                    HttpResponse.BodyHandlers.ofFile(staged));
            String sig = body.has("sig") ? body.get("sig").getAsString() : null;
            // Without the launcher the jar is checked here against the payload key, as the launcher does.
            if (jar.statusCode() / 100 != 2 || !remote.equals(sha256(staged)) || !launched && !signed(staged, sig)) {
                Files.deleteIfExists(staged);
                Aurora.LOG.warn("Aurora update download failed verification");
                return;
            }

            if (launched) {
                boolean kept = Payload.stage(Files.readAllBytes(staged), sig);
                Files.deleteIfExists(staged);
                if (!kept) {
                    Aurora.LOG.warn("Aurora update refused by the launcher (signature or jar check)");
                    return;
                }
            } else {
                stageSwap(self, staged);
            }
            ready = "latest".equals(channel)
                    ? "Tester build available, restart to apply"
                    : "Aurora update ready, restart to apply";
            Aurora.LOG.info("Aurora update staged: {} -> {}", local.substring(0, 8), remote.substring(0, 8));
        } catch (Exception e) {
            Aurora.LOG.debug("Update check failed", e);
        }
    }

    // Last update channel reported by the server, kept in the config directory.
    public static Path channelFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("aurora-channel.txt");
    }

    private static void rememberChannel(String channel) {
        if (channel == null || channel.isEmpty()) {
            return;
        }
        try {
            Files.writeString(channelFile(), channel.trim());
        } catch (Exception e) {
            Aurora.LOG.debug("Could not remember update channel", e);
        }
    }

    static void stageSwapFromPreLaunch(Path current, Path staged) throws IOException {
        stageSwap(current, staged);
    }

    private static void stageSwap(Path current, Path staged) throws IOException {
        // Only Windows locks a running jar; elsewhere the staged one takes its place at once.
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            Files.move(staged, current, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        long pid = ProcessHandle.current().pid();
        Path bat = current.resolveSibling("aurora-update.bat");
        Path vbs = current.resolveSibling("aurora-update.vbs");

        String script = "@echo off\r\n"
                + ":wait\r\n"
                + "tasklist /FI \"PID eq " + pid + "\" 2>nul | find \"" + pid + "\" >nul\r\n"
                + "if not errorlevel 1 (\r\n"
                + "  timeout /t 2 /nobreak >nul\r\n"
                + "  goto wait\r\n"
                + ")\r\n"
                + "move /y \"" + staged + "\" \"" + current + "\" >nul\r\n"
                + "del \"" + vbs + "\"\r\n"
                + "(goto) 2>nul & del \"%~f0\"\r\n";

        Files.writeString(bat, script);
        Files.writeString(vbs, "CreateObject(\"WScript.Shell\").Run \"\"\"" + bat + "\"\"\", 0, False\r\n");

        new ProcessBuilder("wscript", "//B", vbs.toString())
                .directory(current.getParent().toFile())
                .start();
    }

    // The payload's Ed25519 public key (base64 X.509), the launcher's own.
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA0wG6QUmy3+uBU3PdOo0woCtJSw9K4/KjJZPXABm3rrY=";

    // True when sig is the payload key's signature over the jar; false when it is missing or bad.
    private static boolean signed(Path jar, String sig) {
        if (sig == null || sig.isBlank()) {
            return false;
        }
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            s.update(Files.readAllBytes(jar));
            return s.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    private static String auth() {
        String t = CosmeticsSync.token();
        if (t == null) {
            return "";
        }
        return "?machine=" + MachineId.get();
    }

    private static Path ownJar() {
        return FabricLoader.getInstance().getModContainer("aurora")
                .map(c -> c.getOrigin().getPaths().isEmpty() ? null : c.getOrigin().getPaths().get(0))
                .orElse(null);
    }

    private static volatile String selfSha;

    // SHA-256 of the running jar, computed once and cached; empty when it cannot be read.
    public static String selfSha() {
        String s = selfSha;
        if (s != null) {
            return s;
        }
        try {
            Path self = ownJar();
            s = self != null && Files.isRegularFile(self) ? sha256(self) : "";
        } catch (Exception e) {
            s = "";
        }
        selfSha = s;
        return s;
    }

    private static String sha256(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : d.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

package dev.weldera.aurora.cosmetics;

import dev.weldera.aurora.Aurora;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Loads custom capes from {@code config/aurora/capes/} into GPU textures. A cape is just a
 * {@code .png} here: drop any file in, then <b>Rescan</b> (or restart) and pick it from the wardrobe.
 */
public final class CapeManager {
    private CapeManager() {
    } // static utility — never instantiated

    /** Minimal {@link class_12079.class_12081} that carries just the cape texture. */
    public record CapeAsset(class_2960 id) implements class_12079.class_12081 {
        public class_2960 comp_3627() {
            return id;
        }

        public class_2960 comp_3626() {
            return id;
        }
    }

    /**
     * Uploaded textures, keyed by the name exactly as passed to texture(); a hit skips both the
     * file read and the GPU upload.
     */
    private static final Map<String, class_2960> LOADED = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a picker iterating names() sees a stable snapshot; rescan() builds a fresh
     * list and swaps it in whole, so readers never see it half-filled.
     */
    private static volatile List<String> NAMES = new CopyOnWriteArrayList<>();
    private static boolean scanned;

    /** The folder custom capes are read from (created on first scan). */
    public static Path capeDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("aurora").resolve("capes");
    }

    /**
     * Download a cape from {@code url} into the folder as {@code name}.png, off-thread. The callback
     * receives the saved cape name on the client thread, or {@code null} if the download failed.
     */
    public static void downloadAsync(String name, String url, java.util.function.Consumer<String> onDone) {
        // Network, disk and decode all run here, so the caller never waits on the 10 s connect or
        // 20 s request timeouts.
        Thread t = new Thread(() -> {
            String saved = download(name, url);
            // Runs on failure too, with null, so a caller always hears back once.
            if (onDone != null)
                net.minecraft.class_310.method_1551().execute(() -> onDone.accept(saved));
        }, "Aurora-CapeDownload");
        // Daemon, so a slow download cannot keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Blocking download + validate + save. Returns the cape name, or {@code null} on any failure
     * (bad URL, network error, or a file that does not decode as an image — such a file is never written).
     */
    public static String download(String name, String url) {
        String saved = null;
        try {
            java.nio.file.Path dir = capeDir();
            java.nio.file.Files.createDirectories(dir);
            java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .timeout(java.time.Duration.ofSeconds(20)).GET().build();
            java.net.http.HttpResponse<byte[]> res = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            // Only a 2xx with a non-empty body is used; any other response is logged with its
            // status and nothing is written.
            if (res.statusCode() / 100 == 2 && res.body() != null && res.body().length > 0) {
                try (java.io.InputStream probe = new java.io.ByteArrayInputStream(res.body())) {
                    // If decoding throws, the catch below skips the write. The probe image is
                    // closed at once because only the raw bytes are saved.
                    class_1011.method_4309(probe).close(); // validates it decodes as a PNG
                }
                // The file name and the returned name share one sanitised form, e.g. "My Cape!" is
                // written as my_cape_.png and "my_cape_" is returned.
                java.nio.file.Path out = dir.resolve(sanitise(name) + ".png");
                // With no open options, an existing cape of the same name is overwritten.
                java.nio.file.Files.write(out, res.body());
                saved = sanitise(name);
                LOADED.remove(saved);
                // Relist now so names() includes the new cape straight away.
                rescan();
            } else {
                Aurora.LOG.warn("Cape download for '{}' returned HTTP {}", name, res.statusCode());
            }
        } catch (Exception e) {
            // Covers a malformed URL, network or disk errors, interruption and a body that fails
            // to decode; each returns null.
            Aurora.LOG.warn("Could not download cape '{}' from {}", name, url, e);
        }
        return saved;
    }

    /** Cape names the user deleted here, persisted next to the cape folder. */
    private static final java.util.Set<String> HIDDEN = new java.util.LinkedHashSet<>();
    private static boolean hiddenLoaded;

    /**
     * Resolves to config/aurora/hidden-capes.json, beside the capes folder rather than inside it.
     */
    private static java.nio.file.Path hiddenFile() {
        return capeDir().getParent().resolve("hidden-capes.json");
    }

    private static void loadHidden() {
        // Set before reading, so a missing or unreadable file is tried only once per run. After a
        // failure HIDDEN keeps whatever was read.
        hiddenLoaded = true;
        try {
            java.nio.file.Path f = hiddenFile();
            if (!java.nio.file.Files.isRegularFile(f)) return;
            // Expects a JSON array of strings, e.g. ["old_cape"]; any other shape throws into the
            // warning below.
            var arr = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonArray();
            for (com.google.gson.JsonElement el : arr) HIDDEN.add(el.getAsString());
        } catch (Exception e) {
            Aurora.LOG.warn("Could not read deleted-cape list", e);
        }
    }

    private static void saveHidden() {
        try {
            var arr = new com.google.gson.JsonArray();
            for (String h : HIDDEN) arr.add(h);
            java.nio.file.Files.createDirectories(hiddenFile().getParent());
            // Rewrites the whole list each time, in the LinkedHashSet's insertion order.
            java.nio.file.Files.writeString(hiddenFile(), arr.toString());
        } catch (Exception e) {
            Aurora.LOG.warn("Could not save deleted-cape list", e);
        }
    }

    /** Is this cape hidden from the pickers? */
    public static boolean isHidden(String name) {
        if (!hiddenLoaded) loadHidden();
        // Compared in sanitised form, the same form delete() adds.
        return HIDDEN.contains(sanitise(name));
    }

    /** Delete a cape from the library (drop its file, forget its texture, hide it from the picker). */
    public static boolean delete(String name) {
        if (name == null || name.isBlank()) return false;
        if (!hiddenLoaded) loadHidden();
        String key = sanitise(name);
        try {
            // A file that is already gone still counts as success, so the name is hidden
            // regardless.
            java.nio.file.Files.deleteIfExists(capeDir().resolve(key + ".png"));
            java.nio.file.Files.deleteIfExists(capeDir().resolve(name + ".png"));
            LOADED.remove(key);
            LOADED.remove(name);
            HIDDEN.add(key);
            saveHidden();
            rescan();
            return true;
        } catch (Exception e) {
            Aurora.LOG.warn("Could not delete cape '{}'", name, e);
            return false;
        }
    }

    public static boolean has(String name) {
        // Both sides are compared in sanitised form, so "My Cape" matches a listed "my_cape".
        String k = sanitise(name);
        return names().stream().anyMatch(n -> sanitise(n).equals(k));
    }

    /** Every cape currently in the folder (base names). Scans lazily on first call. */
    public static List<String> names() {
        if (!scanned)
            rescan();
        return NAMES;
    }

    /**
     * Re-list the folder ONLY — no GPU work. Each texture is uploaded on demand by {@link #texture},
     * so a cape loads the first time it's actually worn.
     */
    public static void rescan() {
        // Set before listing, so a failed create or list still counts as scanned and names() does
        // not retry on every call.
        scanned = true;
        List<String> found = new java.util.ArrayList<>();
        var dir = capeDir();
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            Aurora.LOG.warn("Could not create cape folder {}", dir, e);
            NAMES = new CopyOnWriteArrayList<>(found);
            return;
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Case-insensitive extension match. Sorted by path so picker order is stable between
            // scans.
            s.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".png")).sorted().forEach(p -> {
                String n = p.getFileName().toString();
                // Drops the four-character extension while keeping the original case, e.g.
                // "Red.PNG" gives "Red".
                found.add(n.substring(0, n.length() - 4));
            });
        } catch (Exception e) {
            Aurora.LOG.warn("Could not list capes in {}", dir, e);
        }
        NAMES = new CopyOnWriteArrayList<>(found);
    }

    /** Texture for a named cape — uploaded to the GPU on first request, then cached. Null if missing. */
    public static class_2960 texture(String name) {
        if (name == null || name.isBlank())
            return null;
        class_2960 cached = LOADED.get(name);
        if (cached != null)
            return cached;
        Path file = capeDir().resolve(name + ".png");
        if (!Files.isRegularFile(file))
            return null;
        try (InputStream in = Files.newInputStream(file)) {
            class_1011 img = class_1011.method_4309(in);
            try {
                // The identifier path uses the sanitised name, plus a hash of the raw name when the
                // two differ, e.g. "red_cape" becomes aurora:cape/red_cape, while the file is still
                // read under the raw name.
                String path = sanitise(name);
                if (!path.equals(name))
                    path += "_" + Integer.toHexString(name.hashCode());
                class_2960 id = class_2960.method_60655("aurora", "cape/" + path);
                class_1043 tex = new class_1043(() -> "aurora/cape/" + name, img);
                tex.method_4524();
                class_310.method_1551().method_1531().method_4616(id, tex);
                LOADED.put(name, id);
                return id;
            } catch (Exception e) {
                // Closes the image only when building or registering the texture fails. On success
                // it is not closed here.
                img.close();
                throw e;
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Could not load cape '{}'", name, e);
            // A failure is not cached, so the next call reads the file again.
            return null;
        }
    }

    /** The texture key for a cape name (so other code can cache against it). */
    public static String key(String s) {
        return sanitise(s);
    }

    /** Identifier paths must be lowercase [a-z0-9._-/]; map anything else to underscore. */
    private static String sanitise(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray())
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' ? c : '_');
        // Only an empty result falls back to "cape". Input made only of other characters keeps its
        // underscores, e.g. "!!" gives "__".
        return sb.isEmpty() ? "cape" : sb.toString();
    }
}

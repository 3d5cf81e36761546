package dev.weldera.aurora.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The catalogue of capes offered in the picker: a name and a texture URL per
 * entry. It lives in a JSON file in the config directory so it can be edited in
 * place. A starter built from Mojang's cape textures is written on first use,
 * and the same defaults are used when the file is missing, empty or unreadable,
 * so the picker is never blank. A remotely served list may replace it at runtime.
 */
public final class VanillaCapes {

    private VanillaCapes() {}

    public record Entry(String name, String url) {}

    // CopyOnWriteArrayList so the prefetch thread can read while the list is cleared
    // and refilled from another thread.
    private static final java.util.List<Entry> ENTRIES = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static boolean loaded;

    /** The starter catalogue (textures.minecraft.net texture URLs) written out to the config directory. */
    private static final List<Entry> DEFAULTS = List.of(
            cdn("Mojang",             "9e507afc56359978a3eb3e32367042b853cddd0995d17d0da995662913fb00f7"),
            cdn("Mojang Studios",     "5786fe99be377dfb6858859f926c4dbc995751e91cee373468c5fbf4865e7151"),
            cdn("Migrator",           "2340c0e03dd24a11b15a8b33c2a7e9e32abb2051b2481d0ba7defd635ca7a933"),
            cdn("MineCon 2011",       "953cac8b779fe41383e675ee2b86071a71658f2180f56fbce8aa315ea70e2ed6"),
            cdn("MineCon 2012",       "a2e8d97ec79100e90a75d369d1b3ba81273c4f82bc1b737e934eed4a854be1b6"),
            cdn("MineCon 2013",       "153b1a0dfcbae953cdeb6f2c2bf6bf79943239b1372780da44bcbb29273131da"),
            cdn("MineCon 2015",       "b0cc08840700447322d953a02b965f1d65a13a603bf64b17c803c21446fe1635"),
            cdn("MineCon 2016",       "e7dfea16dc83c97df01a12fabbd1216359c0cd0ea42f9999b6e97c584963e980"),
            cdn("Realms Mapmaker",    "17912790ff164b93196f08ba71d0e62129304776d0f347334f8a6eae509f8a56"),
            cdn("Translator",         "1bf91499701404e21bd46b0191d63239a4ef76ebde88d27e4d430ac211df681e"),
            cdn("Cobalt",             "bcfbe84c6542a4a5c213c1cacf8979b5e913dcb4ad783a8b80e3c4a7d5c8bdac"),
            cdn("Minecart",           "479eacefa3cdd7aca94207f36c0dd449653ddf259daf40544a5866baf05eee22"),
            cdn("Creeper",            "cd9d82ab17fd92022dbd4a86cde4c382a7540e117fae7b9a2853658505a80625"),
            cdn("15th Anniversary",   "28de4a81688ad18b49e735a273e086c18f1e3966956123ccb574034c06f5d336"),
            cdn("Glitch",             "569b7f2a1d00d26f30efe3f9ab9ac817b1e6d35f4f3cfb0324ef2d328223d350"),
            cdn("Sculk",              "a3f6e4f14801f3ea55e3d95b9b4ef3b5e8802d947f669de93d6ec4b9354a436b"),
            cdn("Beacon",             "fe8a02dfe9e390e44ff33d69feef9d3943f76d3901015bbd50f0b67722d288bd")
    );

    private static Entry cdn(String name, String hash) {
        return new Entry(name, "https://textures.minecraft.net/texture/" + hash);
    }

    /** Guards against stacking concurrent prefetch threads. */
    private static final java.util.concurrent.atomic.AtomicBoolean PREFETCHING =
            new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Download every catalogue entry that isn't cached yet, on a background
     * thread. Already-cached entries are skipped, and only one worker runs at a
     * time.
     */
    public static void prefetch() {
        // Only the caller that flips the flag from false to true starts a worker; a prefetch asked
        // for while one is running is dropped, not queued.
        if (!PREFETCHING.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                int got = 0;
                // Iterate a snapshot of the list; hidden entries are skipped so they
                // aren't downloaded again.
                for (Entry e : new java.util.ArrayList<>(entries())) {
                    // Names starting with "_" are skipped here as well as in load, because a
                    // remote list passed to setRemoteCatalogue is not filtered for them.
                    if (e.name().startsWith("_") || CapeManager.has(e.name()) || CapeManager.isHidden(e.name())) {
                        continue;
                    }
                    // Only a non-null result from download is counted as a fetched texture.
                    if (CapeManager.download(e.name(), e.url()) != null) {
                        got++;
                    }
                }
                if (got > 0) Aurora.LOG.info("Aurora: cached {} cape texture(s)", got);
            } catch (Exception e) {
                Aurora.LOG.debug("Cape prefetch failed", e);
            } finally {
                // Cleared in finally so a run that throws still lets the next prefetch start.
                PREFETCHING.set(false);
            }
        }, "Aurora-CapePrefetch");
        // Daemon, so an unfinished download never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Where the catalogue is stored on disk, so it can be hand-edited. */
    public static Path catalogueFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("aurora").resolve("capes.json");
    }

    /** The catalogue, reading (and seeding on first use) as needed. */
    public static List<Entry> entries() {
        if (!loaded) load();
        return ENTRIES;
    }

    /** Re-read the catalogue after the file's been edited. */
    public static void reload() {
        loaded = false;
        load();
    }

    /**
     * Replace the catalogue with a remotely served list. A null or empty list is
     * ignored so the current entries stay in place.
     */
    public static void setRemoteCatalogue(java.util.List<Entry> remote) {
        if (remote == null || remote.isEmpty()) return;
        // Marked loaded so a later entries() call returns this list instead of re-reading the file
        // over it.
        loaded = true;
        ENTRIES.clear();
        ENTRIES.addAll(remote);
        prefetch(); // warm the cache so the grid opens instantly
    }

    /**
     * The catalogue name for a cached cape file name. Returns the input
     * untouched when it isn't a known catalogue cape.
     */
    public static String displayName(String fileName) {
        for (Entry e : entries()) {
            // The first entry whose key matches wins when two catalogue names map to the same key.
            if (CapeManager.key(e.name()).equals(fileName)) return e.name();
        }
        return fileName;
    }

    /** Look up the URL for a cached cape by its file name (or catalogue name), or null. */
    public static String urlFor(String name) {
        if (name == null || name.isBlank()) return null;
        for (Entry e : entries()) {
            if (e.name().equals(name)) return e.url();
        }
        // A stored file name might be the cached key rather than the catalogue name.
        for (Entry e : entries()) {
            if (CapeManager.key(e.name()).equals(name)) return e.url();
        }
        return null;
    }

    /**
     * Read the catalogue file, writing the starter on first use. Falls back to
     * the defaults when the file has no entries or can't be read.
     */
    private static void load() {
        // Set before reading so entries() called during the load, including from the prefetch
        // thread, returns the list as it stands instead of starting another load.
        loaded = true;
        ENTRIES.clear();
        Path file = catalogueFile();
        try {
            // Also runs when the directory already exists, where it does nothing.
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                writeStarter(file);
            }
            String json = Files.readString(file);
            // An empty file parses to a JSON null and a top-level array is not an object; both
            // throw here and end in the defaults below.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (e.getKey().startsWith("_")) continue; // skip comment keys
                // A nested object value makes getAsString throw, which also sends the whole load
                // to the catch path.
                String url = e.getValue().getAsString();
                if (!url.isBlank()) ENTRIES.add(new Entry(e.getKey(), url));
            }
            // This also covers a file holding nothing but "_" keys or blank URLs.
            if (ENTRIES.isEmpty()) {
                // A hand-empty file would leave the picker blank, so reseed.
                writeStarter(file);
                ENTRIES.addAll(DEFAULTS);
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Could not read cape catalogue {}", file, e);
            ENTRIES.clear();
            ENTRIES.addAll(DEFAULTS);
        }
        // Runs after every load, including the fallback paths, so the defaults get cached too.
        prefetch(); // warm the cache so the grid opens instantly
    }

    private static void writeStarter(Path file) throws Exception {
        // Insertion order keeps the comment key first and the defaults in their listed order in
        // the written file.
        Map<String, String> starter = new LinkedHashMap<>();
        // The key starts with "_" so load skips it instead of offering it as a cape.
        starter.put("_comment_", "name -> texture URL, downloaded automatically and cached into capes/. "
                + "Add your own below; Minecraft capes live at https://textures.minecraft.net/texture/<hash>");
        for (Entry e : DEFAULTS) {
            starter.put(e.name(), e.url());
        }
        Files.writeString(file, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(starter));
        Aurora.LOG.info("Wrote starter cape catalogue to {}", file);
    }
}

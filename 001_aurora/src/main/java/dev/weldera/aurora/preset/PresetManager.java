package dev.weldera.aurora.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.module.modules.CobwebModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * Save/load presets, each a folder under the config dir:
 * <pre>
 *   config/aurora-profiles/&lt;Name&gt;/
 *       preset.json      { name, createdAt, includes:[...] }
 *       config/          // copy of the config dir
 *       options.txt      // copy of the MC options file
 * </pre>
 * Each preset carries a set of included sections (Configs, Options, Keybinds,
 * Packs); loading applies only those sections, and the most recently loaded
 * preset is recorded as the active one.
 */
public final class PresetManager {
    private PresetManager() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Old preset folder, read once to migrate existing profiles. */
    private static final String LEGACY_DIR = "aurora_presets";

    /** Folder name of the presets, under the config dir. */
    public static final String DIR = "aurora-profiles";

    private static boolean migrated;

    private static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path presetsDir() {
        // Profiles live under config/; a legacy folder in the game root is moved
        // across on first access (only when the new one doesn't exist yet).
        Path dir = configDir().resolve(DIR);
        if (!migrated) {
            // Set before trying, so a failed move is logged once and not retried this run.
            migrated = true;
            Path legacy = gameDir().resolve(LEGACY_DIR);
            if (!Files.exists(dir) && Files.isDirectory(legacy)) {
                try {
                    // Files.move needs the parent of the target to exist.
                    Files.createDirectories(dir.getParent());
                    Files.move(legacy, dir);
                } catch (IOException e) {
                    Aurora.LOG.warn("Could not move {} to {}", legacy, dir, e);
                }
            }
        }
        return dir;
    }

    private static Path optionsFile() {
        return gameDir().resolve("options.txt");
    }

    private static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    // ── listing ──────────────────────────────────────────────────

    /** All presets, newest first. */
    public static List<Preset> list() {
        List<Preset> out = new ArrayList<>();
        Path root = presetsDir();
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> dirs = Files.list(root)) {
            // Folders without a readable preset.json are left out. That includes ".pending" and a
            // staging folder whose manifest isn't written yet.
            dirs.filter(Files::isDirectory).forEach(dir -> {
                Preset p = readManifest(dir);
                if (p != null) out.add(p);
            });
        } catch (IOException e) {
            Aurora.LOG.warn("Failed to list presets", e);
        }
        // Presets without a createdAt read as 0 and sort last.
        out.sort(Comparator.<Preset>comparingLong(p -> p.createdAt).reversed());
        return out;
    }

    private static Preset readManifest(Path dir) {
        Path manifest = dir.resolve("preset.json");
        if (!Files.exists(manifest)) return null;
        try {
            JsonObject obj = GSON.fromJson(Files.readString(manifest), JsonObject.class);
            if (obj == null) return null;
            String name = obj.has("name") ? obj.get("name").getAsString() : dir.getFileName().toString();
            long createdAt = obj.has("createdAt") ? obj.get("createdAt").getAsLong() : 0L;
            EnumSet<PresetInclude> inc = EnumSet.noneOf(PresetInclude.class);
            if (obj.has("includes") && obj.get("includes").isJsonArray()) {
                for (JsonElement el : obj.getAsJsonArray("includes")) {
                    // Unknown or non-string entries are dropped one by one, so the rest of the
                    // manifest still loads.
                    try { inc.add(PresetInclude.valueOf(el.getAsString())); } catch (Exception ignored) {}
                }
            }
            return new Preset(name, inc, createdAt, dir);
        } catch (Exception e) {
            Aurora.LOG.warn("Failed to read preset manifest {}", dir, e);
            return null;
        }
    }

    // ── save ─────────────────────────────────────────────────────

    /**
     * Save a new preset. Copies the selected sections from the live game
     * (configs / options.txt). Overwrites an existing preset with the same
     * (sanitized) name.
     * <p>Builds the preset in a staging folder and swaps it into place only once
     * it's fully written, so a failure while copying leaves the previously-saved
     * preset in place.
     */
    public static Preset save(String name, EnumSet<PresetInclude> includes) throws IOException {
        String folder = sanitize(name);
        if (folder.isEmpty()) throw new IOException("Empty preset name");
        Path dir = presetsDir().resolve(folder);
        // Staging sits beside the final folder, so the swap is a move within one parent directory.
        Path staging = presetsDir().resolve(folder + ".new");

        // Start from a clean staging dir (removes any leftover partial write).
        if (Files.exists(staging)) deleteRecursively(staging);
        Files.createDirectories(staging);
        Path dirFinal = dir;
        // From here on dir means staging. dirFinal is the only handle on the real target.
        dir = staging; // copy everything into staging

        // Configs — write the current config state to disk first, then copy the
        // whole config/ tree (minus the presets folder) into the preset.
        if (includes.contains(PresetInclude.CONFIGS)) {
            // Flushes in-memory config values first, or the copy would hold stale files.
            ConfigManager.save();
            Path src = configDir();
            // presetsDir is under the config dir. Without the skip, a save would copy itself and
            // every other preset.
            if (Files.isDirectory(src)) copyDir(src, dir.resolve("config"), presetsDir());
        }
        // Options / Keybinds / Packs are all stored in options.txt.
        if (includes.contains(PresetInclude.OPTIONS) || includes.contains(PresetInclude.KEYBINDS)
                || includes.contains(PresetInclude.PACKS)) {
            Path opt = optionsFile();
            if (Files.exists(opt)) {
                Files.copy(opt, dir.resolve("options.txt"), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // Manifest (written last; the folder only counts as a preset once this exists).
        JsonObject obj = new JsonObject();
        // The raw name is stored, not the folder name. Names that sanitize alike, such as "a/b"
        // and "a?b", share one folder, and the later save replaces the earlier.
        obj.addProperty("name", name);
        obj.addProperty("createdAt", System.currentTimeMillis());
        JsonArray arr = new JsonArray();
        for (PresetInclude inc : includes) arr.add(inc.name());
        obj.add("includes", arr);

        Files.writeString(dir.resolve("preset.json"), GSON.toJson(obj));

        // Fully written — swap the new preset over the old one.
        if (Files.exists(dirFinal)) deleteRecursively(dirFinal);
        Files.move(staging, dirFinal, StandardCopyOption.REPLACE_EXISTING);

        return new Preset(name, includes, System.currentTimeMillis(), dirFinal);
    }

    /** Rename a preset (changes the display name in its manifest). The sanitized
     *  folder is left as-is; updates the active marker if it pointed here. */
    public static void rename(Preset p, String newName) throws IOException {
        String name = newName.trim();
        if (name.isEmpty()) throw new IOException("Empty name");
        Path manifest = p.dir.resolve("preset.json");
        JsonObject obj = Files.exists(manifest)
                ? GSON.fromJson(Files.readString(manifest), JsonObject.class) : new JsonObject();
        // fromJson returns null for an empty file, so the manifest is rebuilt from scratch.
        if (obj == null) obj = new JsonObject();
        obj.addProperty("name", name);
        Files.writeString(manifest, GSON.toJson(obj));
        // The marker holds the display name, so it is matched against the old name.
        if (p.name.equals(active())) setActive(name);
    }

    /** Name of the profile most recently loaded, or {@code ""} if never. */
    public static String active() {
        try {
            Path f = presetsDir().resolve(".active");
            // Any read failure counts as no active profile.
            return Files.isRegularFile(f) ? Files.readString(f).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void setActive(String name) {
        try {
            Files.createDirectories(presetsDir());
            Files.writeString(presetsDir().resolve(".active"), name);
        } catch (Exception e) {
            Aurora.LOG.warn("Could not record the active profile", e);
        }
    }

    // ── delete ───────────────────────────────────────────────────

    public static void delete(Preset p) {
        try {
            deleteRecursively(p.dir);
        } catch (IOException e) {
            Aurora.LOG.warn("Failed to delete preset {}", p.name, e);
        }
    }

    // ── share code ───────────────────────────────────────

    private static final String SHARE_PREFIX = "DTPROF1:";

    /**
     * Export a preset as a single shareable code: a gzipped JSON string carrying
     * the name, section list, the saved {@code options.txt} and the preset's
     * {@code config/} files — {@code base64(gzip(json))} prefixed with
     * {@code DTPROF1:}. Reads from the saved preset on disk, so it includes only
     * the sections the preset was saved with.
     */
    public static String exportCode(Preset p) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("v", 1);
        obj.addProperty("name", p.name);
        JsonArray inc = new JsonArray();
        for (PresetInclude i : p.includes) inc.add(i.name());
        obj.add("includes", inc);

        Path opt = p.dir.resolve("options.txt");
        if (Files.exists(opt)) obj.addProperty("options", Files.readString(opt, StandardCharsets.UTF_8));

        Path cfg = p.dir.resolve("config");
        if (Files.isDirectory(cfg)) {
            JsonObject files = new JsonObject();
            try (Stream<Path> walk = Files.walk(cfg)) {
                for (Path path : (Iterable<Path>) walk::iterator) {
                    if (!Files.isRegularFile(path)) continue;
                    // Keys are relative to config/ and use '/', so a code made on Windows unpacks
                    // on other systems.
                    String rel = cfg.relativize(path).toString().replace('\\', '/');
                    // Each file is Base64 inside the JSON, and the whole JSON is gzipped and
                    // Base64'd again, so binary files survive.
                    files.addProperty(rel, Base64.getEncoder().encodeToString(Files.readAllBytes(path)));
                }
            }
            obj.add("config", files);
        }

        byte[] json = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before toByteArray because closing writes the gzip trailer. Reading
        // bos inside the block would give a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(json); }
        return SHARE_PREFIX + Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    /**
     * Import a shared code: decode it and write a new preset folder. The name is
     * de-duplicated ("Name (2)") so an existing preset is never overwritten.
     * Throws {@link IOException} on a bad code.
     */
    public static Preset importCode(String code) throws IOException {
        // A null or blank code fails the prefix check below.
        String s = code == null ? "" : code.trim();
        if (!s.startsWith(SHARE_PREFIX)) throw new IOException("Not an Aurora preset code");
        // Bad Base64 raises IllegalArgumentException from the decoder. Data that isn't gzip raises
        // an IOException from the stream.
        byte[] gz = Base64.getDecoder().decode(s.substring(SHARE_PREFIX.length()).trim());
        byte[] json;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            json = in.readAllBytes();
        }
        JsonObject obj = GSON.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
        if (obj == null) throw new IOException("Corrupt preset code");

        // A code with no name imports as "Imported".
        String rawName = obj.has("name") ? obj.get("name").getAsString() : "Imported";
        EnumSet<PresetInclude> inc = EnumSet.noneOf(PresetInclude.class);
        if (obj.has("includes") && obj.get("includes").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("includes")) {
                try { inc.add(PresetInclude.valueOf(el.getAsString())); } catch (Exception ignored) {}
            }
        }
        // Display names and folders are de-duplicated separately, since different names can
        // sanitize to one folder. "Name (2)" becomes folder "Name _2_".
        String displayName = uniqueName(rawName);
        Path dir = uniqueDir(displayName);
        Files.createDirectories(dir);

        if (obj.has("options")) {
            Files.writeString(dir.resolve("options.txt"), obj.get("options").getAsString(), StandardCharsets.UTF_8);
        }
        if (obj.has("config") && obj.get("config").isJsonObject()) {
            Path cfg = dir.resolve("config");
            // Both sides are normalized before startsWith, which compares whole name elements. A
            // sibling such as "config2" therefore never counts as inside "config".
            Path cfgRoot = cfg.normalize();
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("config").entrySet()) {
                Path target = cfg.resolve(e.getKey()).normalize();
                // Shared codes come from other users — never let a crafted key (".." ,
                // absolute path) write outside this preset's config/ dir.
                if (!target.startsWith(cfgRoot)) {
                    Aurora.LOG.warn("Skipping unsafe path in shared preset: {}", e.getKey());
                    continue;
                }
                Path parent = target.getParent();
                // Keys with subfolders need their parents created.
                if (parent != null) Files.createDirectories(parent);
                Files.write(target, Base64.getDecoder().decode(e.getValue().getAsString()));
            }
        }

        JsonObject manifest = new JsonObject();
        manifest.addProperty("name", displayName);
        manifest.addProperty("createdAt", System.currentTimeMillis());
        JsonArray arr = new JsonArray();
        for (PresetInclude i : inc) arr.add(i.name());
        manifest.add("includes", arr);
        // The manifest is written last. If an earlier step throws, the folder has no preset.json
        // and stays out of the list.
        Files.writeString(dir.resolve("preset.json"), GSON.toJson(manifest));

        return new Preset(displayName, inc, System.currentTimeMillis(), dir);
    }

    /** A name not already in use by an existing preset ("Name (2)", "Name (3)", …). */
    private static String uniqueName(String base) {
        Set<String> names = new HashSet<>();
        for (Preset p : list()) names.add(p.name);
        if (!names.contains(base)) return base;
        // Ends because the set of existing names is finite.
        for (int i = 2; ; i++) {
            String c = base + " (" + i + ")";
            if (!names.contains(c)) return c;
        }
    }

    /** A free folder path for the (already-unique) display name. */
    private static Path uniqueDir(String displayName) {
        String base = sanitize(displayName);
        Path dir = presetsDir().resolve(base);
        int i = 2;
        while (Files.exists(dir)) dir = presetsDir().resolve(base + "_" + i++);
        return dir;
    }

    // ── load ─────────────────────────────────────────────────────

    /**
     * Load a preset. Copies saved <b>Configs</b> into the live game, then merges
     * the <b>Options</b>, <b>Keybinds</b> and <b>Packs</b> subsets into
     * {@code options.txt} and re-reads it so they apply immediately. Returns a
     * status message; a restart hint is added when mod configs were copied.
     */
    public static String load(Preset p) {
        class_310 mc = class_310.method_1551();
        boolean needsRestart = false;
        try {
            // Configs (if included) — copy to disk + snapshot for next launch.
            if (p.includes.contains(PresetInclude.CONFIGS)) {
                Path src = p.dir.resolve("config");
                if (Files.isDirectory(src)) {
                    copyDir(src, configDir());
                    // The same files also go to .pending/config. That folder has no manifest, so
                    // list never shows it.
                    copyDir(src, presetsDir().resolve(".pending").resolve("config"));
                    // Re-read the copied config files so the values take effect now.
                    try { ConfigManager.load(); } catch (Exception ignored) {}
                    needsRestart = true;
                }
            }

            // Options + Keybinds + Packs — all filtered into options.txt, then re-read.
            boolean touchOptions = p.includes.contains(PresetInclude.OPTIONS)
                    || p.includes.contains(PresetInclude.KEYBINDS) || p.includes.contains(PresetInclude.PACKS);
            if (touchOptions) {
                applyOptions(p);
                // Must follow applyOptions so the merged file is what gets read.
                mc.field_1690.method_1636(); // re-reads options.txt
            }
            // Packs: rescan, enable the packs from options and reload resources.
            if (p.includes.contains(PresetInclude.PACKS)) applyPacksLive(mc);

            // Packs rebuilds resources, so its dirty flags are dropped; otherwise consumed.
            CobwebModule cob = CobwebModule.get();
            if (cob != null) {
                if (p.includes.contains(PresetInclude.PACKS)) cob.dropDirty();
                else cob.consumeDirty();
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Failed to load preset {}", p.name, e);
            return "Failed to load \"" + p.name + "\" (see log)";
        }
        // Only reached on success, so a failed load keeps the previous marker.
        setActive(p.name); // mark this profile active until another is loaded
        return "Loaded \"" + p.name + "\"" + (needsRestart ? " (restart to apply mod configs)" : "");
    }

    /** True if loading this preset copies mod configs that need a restart. */
    public static boolean needsRestart(Preset p) {
        // Same condition that sets needsRestart in load, so this warning and the status message
        // agree.
        return p.includes.contains(PresetInclude.CONFIGS) && Files.isDirectory(p.dir.resolve("config"));
    }

    /** Merge the preset's selected option subsets into the live options.txt. */
    private static void applyOptions(Preset p) throws IOException {
        Path profOpt = p.dir.resolve("options.txt");
        Path liveOpt = optionsFile();
        // A preset saved without options.txt leaves the live file untouched.
        if (!Files.exists(profOpt)) return;

        // LinkedHashMap keeps the live order. Existing keys are replaced in place and new keys are
        // appended.
        Map<String, String> live = Files.exists(liveOpt) ? parseOptions(liveOpt) : new LinkedHashMap<>();
        Map<String, String> prof = parseOptions(profOpt);

        for (Map.Entry<String, String> e : prof.entrySet()) {
            PresetInclude cat = categorize(e.getKey());
            if (cat == null) continue;
            // Only keys of selected sections are copied. A KEYBINDS-only preset writes key_* lines
            // and leaves other options as they are.
            if (p.includes.contains(cat)) live.put(e.getKey(), e.getValue());
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : live.entrySet()) {
            // Lines that parseOptions dropped are not written back to the live file.
            sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        Files.writeString(liveOpt, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Map an options.txt key to its section: {@code key_*} → Keybinds,
     *  {@code resourcePacks}/{@code incompatibleResourcePacks} → Packs, else Options. */
    private static PresetInclude categorize(String key) {
        // Checked first, so any key_ key is a keybind whatever follows the prefix.
        if (key.startsWith("key_")) return PresetInclude.KEYBINDS;
        if (key.equals("resourcePacks") || key.equals("incompatibleResourcePacks")) return PresetInclude.PACKS;
        return PresetInclude.OPTIONS;
    }

    private static void applyPacksLive(class_310 mc) {
        try {
            class_3283 rpm = mc.method_1520();
            rpm.method_14445();
            List<String> enabled = new ArrayList<>(mc.field_1690.field_1887);
            rpm.method_14447(enabled);
            mc.method_1521();
        } catch (Exception e) {
            Aurora.LOG.warn("Failed to apply resource packs live", e);
        }
    }

    // ── helpers ──────────────────────────────────────────────────

    /** Parse a {@code key:value} options file preserving order (keys/values as-is). */
    private static Map<String, String> parseOptions(Path file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int c = line.indexOf(':');
            // Skips lines with no colon or an empty key. Splitting at the first colon lets values
            // hold colons, so "key_key.attack:key.mouse.left" gives key "key_key.attack".
            if (c <= 0) continue;
            map.put(line.substring(0, c), line.substring(c + 1));
        }
        return map;
    }

    private static void copyDir(Path src, Path dst) throws IOException {
        copyDir(src, dst, null);
    }

    /** Recursively copy, skipping any source path under {@code skip} (avoids
     *  copying the {@code config/aurora-profiles} folder into itself when the main
     *  config dir is being saved). */
    private static void copyDir(Path src, Path dst, Path skip) throws IOException {
        Files.createDirectories(dst);
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                // Every path below skip is filtered one by one, since walk still visits them.
                if (skip != null && file.startsWith(skip)) continue;
                Path rel = src.relativize(file);
                // Resolving by string avoids mixing Path objects from different filesystem
                // providers.
                Path target = dst.resolve(rel.toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    // Existing files are overwritten, but files in dst that are absent from src
                    // are kept, so loading merges into the live config rather than mirroring it.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so files go before their folders.
            // A file that can't be deleted is skipped silently.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.delete(path); } catch (IOException ignored) {}
            });
        }
    }

    /** Make a safe folder name out of the preset name. */
    private static String sanitize(String name) {
        // Dots are never kept, so a preset folder can't be "..", ".active", ".pending" or another
        // preset's ".new" staging folder. For example, " My/Preset! " becomes "My_Preset_".
        return name.trim().replaceAll("[^a-zA-Z0-9 _\\-]", "_").trim();
    }
}

/*
 * Serializes the client's state into one pretty-printed JSON file in the Fabric config directory
 * and reads it back. save() gathers the GUI open key, each module's enabled flag, settings and
 * extra data, the in-memory window positions, and the state held by the icon store, HUD scales,
 * cosmetics and social classes, then replaces the file through a temporary sibling. load() applies
 * the same sections in reverse. It maps renamed modules and setting keys, and folds old modules
 * into GUI Tweaks before the module entries are read. A load that throws falls back once to a
 * ".bak" copy, and setting keys come from configKeys on both paths so writing and reading stay in
 * step.
 */
package dev.weldera.aurora.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.crosshair.IconStore;
import dev.weldera.aurora.gui.SocialToast;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.HudScales;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;
import dev.weldera.aurora.social.Badges;
import dev.weldera.aurora.social.Social;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Saves every module's enabled state + settings, the GUI open key and window positions as JSON. */
public final class ConfigManager {
    private ConfigManager() {}
    /**
     * Pretty printing keeps the file readable by hand; save and load share this one instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, as "aurora.json" inside the loader's config directory;
     * the temporary and backup files sit beside it with ".tmp" and ".bak" appended.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("aurora.json");

    /**
     * Category window positions held in memory as two-element {x, y} arrays; only categories that
     * were set or loaded have an entry, and save writes exactly those.
     */
    private static final Map<Category, int[]> windowPos = new EnumMap<>(Category.class);

    // Set while load() retries from the backup, so a broken backup is not restored again and again.
    private static boolean retrying;

    /**
     * Falls back to a fresh {defX, defY} array when the category has no entry. A stored array is
     * returned itself, so writing into it changes the remembered position.
     */
    public static int[] getWindowPos(Category cat, int defX, int defY) {
        return windowPos.getOrDefault(cat, new int[]{defX, defY});
    }
    /**
     * Only updates memory; the position reaches disk on the next save.
     */
    public static void setWindowPos(Category cat, int x, int y) { windowPos.put(cat, new int[]{x, y}); }

    /**
     * Builds the whole document before touching the disk. Everything sits in one try, so an
     * exception from any section provider skips the write and leaves the previous file as it was.
     */
    public static void save() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("openKey", Aurora.INSTANCE.getOpenGuiKey());

            JsonObject modules = new JsonObject();
            // Modules are keyed by their current name; load maps older names back through
            // LEGACY_NAMES.
            for (Module m : Aurora.INSTANCE.getModuleManager().getModules()) modules.add(m.getName(), writeModule(m));
            root.add("modules", modules);

            JsonObject windows = new JsonObject();
            // EnumMap iterates in Category declaration order, and the keys are the constant names
            // that load looks up with cat.name().
            for (Map.Entry<Category, int[]> e : windowPos.entrySet()) {
                JsonObject w = new JsonObject();
                w.addProperty("x", e.getValue()[0]);
                w.addProperty("y", e.getValue()[1]);
                windows.add(e.getKey().name(), w);
            }
            root.add("windows", windows);
            // IconStore and HudScales add their own sections to root; load hands root back to
            // their read methods.
            IconStore.write(root);
            HudScales.write(root);

            JsonObject cosmetics = new JsonObject();
            cosmetics.addProperty("cape", Cosmetics.getOwnCape());
            cosmetics.addProperty("capeUrl", Cosmetics.getOwnCapeUrl());
            JsonObject capeIds = new JsonObject();
            // Each cape id entry becomes a string property under capeIds.
            Cosmetics.capeIds().forEach(capeIds::addProperty);
            cosmetics.add("capeIds", capeIds);
            cosmetics.addProperty("wings", Cosmetics.getOwnWings());
            cosmetics.addProperty("hat", Cosmetics.getOwnHat());
            cosmetics.addProperty("trail", Cosmetics.getOwnTrail());
            cosmetics.addProperty("killEffect", Cosmetics.getOwnKillEffect());
            cosmetics.addProperty("chatTag", Cosmetics.getOwnChatTag());
            cosmetics.addProperty("maceEffect", Cosmetics.getOwnMaceEffect());
            cosmetics.addProperty("pet", Cosmetics.getOwnPet());
            cosmetics.addProperty("showOthers", Cosmetics.showOthers());
            JsonArray wheel = new JsonArray();
            // Exactly eight wheel slots are written; load reads at most eight back.
            for (int i = 0; i < 8; i++) wheel.add(Cosmetics.wheelSlot(i));
            cosmetics.add("emoteWheel", wheel);
            root.add("cosmetics", cosmetics);

            JsonObject social = new JsonObject();
            social.addProperty("notifications", SocialToast.enabled());
            JsonArray muted = new JsonArray();
            // Muted players are stored as UUID strings; load parses them back and skips any that
            // fail to parse.
            for (UUID id : Social.mutedList()) muted.add(id.toString());
            social.add("muted", muted);
            JsonArray seen = new JsonArray();
            for (String id : Badges.seenList()) seen.add(id);
            social.add("badgesSeen", seen);
            root.add("social", social);

            // createDirectories does nothing when the directory already exists.
            Files.createDirectories(PATH.getParent());
            // Write-then-move so a quit mid-write cannot leave the config half written:
            // the move either lands whole or the last save survives.
            Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            // The whole JSON text goes to the temporary file first, so a failure while writing
            // leaves the live file untouched.
            Files.writeString(tmp, GSON.toJson(root));
            try {
                // ATOMIC_MOVE is tried first; some file systems refuse it, and then a plain
                // replacing move is used instead.
                Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception from save.
            Aurora.LOG.warn("Failed to save config", e);
        }
    }

    /**
     * Produces {"enabled", "settings", optional "extra"} for one module, the shape readModule
     * expects.
     */
    private static JsonObject writeModule(Module m) {
        JsonObject obj = new JsonObject();
        obj.addProperty("enabled", m.isEnabled());
        JsonObject settings = new JsonObject();
        // Keys come from configKeys, the same mapping readModule uses, so a module with two
        // settings of the same name still round-trips.
        Map<Setting, String> keys = configKeys(m);
        for (Setting s : m.getSettings()) {
            String key = keys.get(s);
            // Only these six setting types are stored; a setting of any other type gets no entry.
            // Colors go out as one packed ARGB int and enums as their value name.
            if (s instanceof BooleanSetting b) settings.addProperty(key, b.getValue());
            else if (s instanceof NumberSetting n) settings.addProperty(key, n.getValue());
            else if (s instanceof ColorSetting c) settings.addProperty(key, c.getARGB());
            else if (s instanceof KeybindSetting k) settings.addProperty(key, k.getKey());
            else if (s instanceof EnumSetting<?> en) settings.addProperty(key, en.getValueName());
            else if (s instanceof StringSetting str) settings.addProperty(key, str.getValue());
        }
        obj.add("settings", settings);
        JsonObject extra = new JsonObject();
        m.writeExtra(extra);
        // The extra object is written only when the module put something into it; readModule calls
        // readExtra only when it is present.
        if (!extra.isEmpty()) obj.add("extra", extra);
        return obj;
    }

    // Modules that were renamed, current name -> the name older configs saved them under.
    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "Hide Armor", "Hide Armour",
            "Armor HUD", "Armour HUD",
            "Fullbright", "FullBright",
            "Hide Inventory Model", "Hide Player Model",
            "Profiles", "Presets",
            "Hand Tweaks", "Hand Swing");
    /**
     * Keys are "<module name>/<current setting key>", mapped to the key an older config used.
     * Example: in module "Renders" the setting keyed "Players/Color" is looked up as
     * "Renders/Players/Color", so it can read an old plain "Color" entry.
     */
    private static final Map<String, String> LEGACY_SETTING_KEYS = Map.of(
            "Renders/Players/Color", "Color");

    /**
     * "aurora.json.bak", next to the live file.
     */
    private static Path backupPath() {
        return PATH.resolveSibling(PATH.getFileName() + ".bak");
    }

    /** Keeps a copy of the config file for restoreBackup to fall back on. */
    private static void writeBackup() {
        try {
            // Nothing is copied when the live file does not exist; an I/O failure is logged at
            // debug level only.
            if (Files.exists(PATH)) Files.copy(PATH, backupPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Aurora.LOG.debug("Could not back up the config", e);
        }
    }

    /** Copies the backup over the live config. True only when the copy came back. */
    private static boolean restoreBackup() {
        try {
            Path bak = backupPath();
            // Returning false with no backup tells load to settle for defaults instead of
            // retrying.
            if (!Files.exists(bak)) return false;
            Files.copy(bak, PATH, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Aurora.LOG.warn("Could not restore the config backup", e);
            return false;
        }
    }

    /**
     * Reads the file and pushes values into the other classes and into modules. Values applied
     * before an exception stay applied; the exception ends the read, logs a warning and leads to
     * the backup retry.
     */
    public static void load() {
        try {
            // On first run there is nothing to read, so the current in-memory state is written as
            // the new file; this early return also skips the backup copy at the end.
            if (!Files.exists(PATH)) { save(); return; }
            // Gson yields null for an empty file; that is turned into an exception so an empty
            // file takes the same backup path as a malformed one.
            JsonObject root = GSON.fromJson(Files.readString(PATH), JsonObject.class);
            if (root == null) throw new IllegalStateException("config parsed to nothing");
            // Everything that does not live under modules is read first, each from its own guards.
            IconStore.read(root);
            HudScales.read(root);
            // A section is read only when it is an object, so a missing or wrong-typed section is
            // skipped quietly, while a value inside it that cannot be converted throws.
            if (root.has("social") && root.get("social").isJsonObject()) {
                JsonObject social = root.getAsJsonObject("social");
                if (social.has("notifications")) SocialToast.setEnabled(social.get("notifications").getAsBoolean());
                if (social.has("badgesSeen") && social.get("badgesSeen").isJsonArray()) {
                    List<String> ids = new ArrayList<>();
                    for (JsonElement el : social.getAsJsonArray("badgesSeen")) ids.add(el.getAsString());
                    Badges.restoreSeen(ids);
                }
                if (social.has("muted") && social.get("muted").isJsonArray()) {
                    for (JsonElement el : social.getAsJsonArray("muted")) {
                        // A string that is not a UUID throws IllegalArgumentException and is
                        // skipped alone.
                        try { Social.setMuted(UUID.fromString(el.getAsString()), true); }
                        catch (IllegalArgumentException ignored) { /* one bad id shouldn't lose the rest */ }
                    }
                }
            }
            if (root.has("cosmetics") && root.get("cosmetics").isJsonObject()) {
                JsonObject cosmetics = root.getAsJsonObject("cosmetics");
                if (cosmetics.has("capeIds") && cosmetics.get("capeIds").isJsonObject()) {
                    JsonObject ids = cosmetics.getAsJsonObject("capeIds");
                    // Cape ids are restored before the chosen cape itself.
                    for (String k : ids.keySet()) Cosmetics.setCapeId(k, ids.get(k).getAsString());
                }
                if (cosmetics.has("cape")) Cosmetics.setOwnCape(cosmetics.get("cape").getAsString());
                // A saved capeUrl only fills in a blank current one; a URL already set in memory
                // is kept.
                if (cosmetics.has("capeUrl") && Cosmetics.getOwnCapeUrl().isBlank())
                    Cosmetics.setOwnCapeUrl(cosmetics.get("capeUrl").getAsString());
                if (cosmetics.has("wings")) Cosmetics.setOwnWings(cosmetics.get("wings").getAsString());
                if (cosmetics.has("hat")) Cosmetics.setOwnHat(cosmetics.get("hat").getAsString());
                if (cosmetics.has("emoteWheel")) {
                    JsonArray wheel = cosmetics.getAsJsonArray("emoteWheel");
                    // Reads up to eight slots: a shorter array leaves the remaining slots as they
                    // are, and extra elements are ignored. getAsJsonArray throws when emoteWheel
                    // is not an array, ending the whole load.
                    for (int i = 0; i < wheel.size() && i < 8; i++) Cosmetics.setWheelSlot(i, wheel.get(i).getAsString());
                }
                if (cosmetics.has("pet")) Cosmetics.setOwnPet(cosmetics.get("pet").getAsString());
                if (cosmetics.has("trail")) Cosmetics.setOwnTrail(cosmetics.get("trail").getAsString());
                if (cosmetics.has("maceEffect")) Cosmetics.setOwnMaceEffect(cosmetics.get("maceEffect").getAsString());
                if (cosmetics.has("chatTag")) Cosmetics.setOwnChatTag(cosmetics.get("chatTag").getAsString());
                if (cosmetics.has("killEffect")) Cosmetics.setOwnKillEffect(cosmetics.get("killEffect").getAsString());
                if (cosmetics.has("showOthers")) Cosmetics.setShowOthers(cosmetics.get("showOthers").getAsBoolean());
            }
            if (root == null) return;

            // Read as an int, the same value save took from getOpenGuiKey.
            if (root.has("openKey")) Aurora.INSTANCE.setOpenGuiKey(root.get("openKey").getAsInt());

            if (root.has("modules") && root.get("modules").isJsonObject()) {
                JsonObject modules = root.getAsJsonObject("modules");
                // Must run before the loop so a merged "GUI Tweaks" entry built from old modules
                // exists when that module is read.
                migrateGuiTweaks(modules);
                for (Module m : Aurora.INSTANCE.getModuleManager().getModules()) {
                    String key = m.getName();
                    // The current name wins; the legacy name is tried only when no entry exists
                    // under it. Example: a module now named "Hide Armor" reads an old "Hide
                    // Armour" entry. Saved entries that match no current module are ignored.
                    if (!modules.has(key)) {
                        String legacy = LEGACY_NAMES.get(key);
                        if (legacy != null && modules.has(legacy)) key = legacy;
                    }
                    if (modules.has(key) && modules.get(key).isJsonObject())
                        readModule(m, modules.getAsJsonObject(key));
                }
            }

            if (root.has("windows") && root.get("windows").isJsonObject()) {
                JsonObject windows = root.getAsJsonObject("windows");
                // Iterates the known categories rather than the stored keys, so windows saved
                // under unknown names are ignored and a category without both x and y keeps its
                // default.
                for (Category cat : Category.values()) {
                    if (windows.has(cat.name()) && windows.get(cat.name()).isJsonObject()) {
                        JsonObject w = windows.getAsJsonObject(cat.name());
                        if (w.has("x") && w.has("y"))
                            windowPos.put(cat, new int[]{w.get("x").getAsInt(), w.get("y").getAsInt()});
                    }
                }
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Failed to load config", e);
            // Try the backup before settling for the defaults.
            if (!retrying && restoreBackup()) {
                Aurora.LOG.warn("Restored the config backup, retrying");
                retrying = true;
                try {
                    load();
                    return;
                } catch (Exception again) {
                    Aurora.LOG.warn("The backup did not load either", again);
                } finally {
                    retrying = false;
                }
            }
            // Reached when there is no backup, the restore failed, or this is the retry pass
            // itself; whatever was applied before the failure remains and everything else keeps
            // its current value.
            Aurora.LOG.warn("Using defaults");
        }
        // Copy the file just read so the next failed load has something to fall back on.
        writeBackup();
    }

    /**
     * The key a setting is saved under. A name used by only one setting of the module is its own
     * key. Settings sharing a name are prefixed with their parent's name, and the second and later
     * settings on the same path get a numbered suffix.
     */
    private static Map<Setting, String> configKeys(Module m) {
        // Counts how many settings of the module share each name.
        Map<String, Integer> counts = new HashMap<>();
        for (Setting s : m.getSettings()) counts.merge(s.getName(), 1, Integer::sum);
        Map<Setting, Setting> parents = new IdentityHashMap<>();
        // Maps each child setting back to the setting that lists it; a setting no one lists as a
        // child has no parent and keys on its bare name.
        for (Setting s : m.getSettings()) for (Setting child : s.getChildren()) parents.put(child, s);
        // Identity maps key settings by object, so two distinct settings keep separate keys even
        // if they compare equal.
        Map<Setting, String> keys = new IdentityHashMap<>();
        Map<String, Integer> used = new HashMap<>();
        for (Setting s : m.getSettings()) {
            String name = s.getName();
            // Unique names are their own key and do not count towards the numbering.
            if (counts.getOrDefault(name, 0) <= 1) { keys.put(s, name); continue; }
            Setting parent = parents.get(s);
            String key = parent != null ? parent.getName() + "/" + name : name;
            // Example: a "Color" under "Players", then two "Color" settings with no parent, get
            // "Players/Color", "Color" and "Color#2". The order of getSettings decides which one
            // gets the suffix, so reordering settings changes which stored value each one reads.
            int n = used.merge(key, 1, Integer::sum);
            keys.put(s, n == 1 ? key : key + "#" + n);
        }
        return keys;
    }

    /**
     * Folds the old Hotbar, Scoreboard, Hide Action Bar, Inventory Scale and Head Glow modules into
     * a single GUI Tweaks entry, unless one already exists. This runs before the normal module reads
     * so the stored values land on the merged module. It counts as enabled when any of the old ones
     * was. Legacy settings are copied by name.
     */
    private static void migrateGuiTweaks(JsonObject modules) {
        // An existing GUI Tweaks entry wins, so the merge runs only until one is stored and never
        // overwrites it. The old entries are left in the modules object.
        if (modules.has("GUI Tweaks")) return;
        JsonObject settings = new JsonObject();
        JsonObject parts = new JsonObject();
        JsonObject highlights = new JsonObject();
        // found records whether any old module was saved; enabled becomes the OR of their
        // switches.
        boolean found = false;
        boolean enabled = false;
        // Head Glow was saved as off: an empty highlights map is still written.
        boolean highlightsCleared = false;

        JsonObject hotbar = legacyModule(modules, "Hotbar");
        if (hotbar != null) {
            found = true; enabled |= wasEnabled(hotbar);
            copySetting(hotbar, settings, "No Item Name");
            copySetting(hotbar, settings, "Hide Selector");
        }
        JsonObject scoreboard = legacyModule(modules, "Scoreboard");
        if (scoreboard != null) {
            found = true; enabled |= wasEnabled(scoreboard);
            copySetting(scoreboard, settings, "Background");
            JsonObject old = scoreboard.has("settings") && scoreboard.get("settings").isJsonObject()
                ? scoreboard.getAsJsonObject("settings") : null;
            // Only a true "Hide scoreboard" becomes a hidden SCOREBOARD part; false adds nothing.
            if (old != null && old.has("Hide scoreboard")) {
                try {
                    if (old.get("Hide scoreboard").getAsBoolean()) {
                        JsonObject p = new JsonObject();
                        p.addProperty("hidden", true);
                        parts.add("SCOREBOARD", p);
                    }
                } catch (Exception ignored) { /* a bad saved value shouldn't stop the rest */ }
            }
        }
        JsonObject actionBar = legacyModule(modules, "Hide Action Bar");
        if (actionBar != null) {
            // Hide Action Bar had no setting of its own, so its enabled flag becomes a boolean
            // setting on the merged module.
            found = true; boolean on = wasEnabled(actionBar); enabled |= on;
            settings.addProperty("Hide Action Bar", on);
        }
        JsonObject inventory = legacyModule(modules, "Inventory Scale");
        if (inventory != null) {
            found = true; enabled |= wasEnabled(inventory);
            copySetting(inventory, settings, "Inventory scale");
        }
        JsonObject headGlow = legacyModule(modules, "Head Glow");
        if (headGlow != null) {
            found = true; boolean on = wasEnabled(headGlow); enabled |= on;
            JsonObject old = headGlow.has("settings") && headGlow.get("settings").isJsonObject()
                ? headGlow.getAsJsonObject("settings") : new JsonObject();
            // An enabled Head Glow becomes a highlight for "minecraft:player_head", carrying its
            // Style, Color and Pulse Speed under the new keys style, rgb and pulse.
            if (on) {
                JsonObject entry = new JsonObject();
                if (old.has("Style")) entry.add("style", old.get("Style"));
                if (old.has("Color")) {
                    // The mask keeps the low 24 bits and drops alpha: 0xFF33AA55 gives 0x33AA55.
                    try { entry.addProperty("rgb", old.get("Color").getAsInt() & 0x00FFFFFF); }
                    catch (Exception ignored) { /* keep the other settings */ }
                }
                if (old.has("Pulse Speed")) entry.add("pulse", old.get("Pulse Speed"));
                highlights.add("minecraft:player_head", entry);
            } else highlightsCleared = true;
        }
        // Nothing is added when none of the old modules was saved.
        if (!found) return;

        JsonObject merged = new JsonObject();
        merged.addProperty("enabled", enabled);
        merged.add("settings", settings);
        JsonObject extra = new JsonObject();
        if (parts.size() != 0) extra.add("parts", parts);
        // highlights is written even when empty if Head Glow was saved off, so the merged module
        // reads an explicit empty map.
        if (highlights.size() != 0 || highlightsCleared) extra.add("highlights", highlights);
        if (extra.size() != 0) merged.add("extra", extra);
        modules.add("GUI Tweaks", merged);
    }

    /** The saved entry for a module that was folded into GUI Tweaks, or null when there isn't one. */
    private static JsonObject legacyModule(JsonObject modules, String name) {
        return modules.has(name) && modules.get(name).isJsonObject() ? modules.getAsJsonObject(name) : null;
    }

    private static boolean wasEnabled(JsonObject module) {
        // A missing or unreadable flag counts as off.
        try { return module.has("enabled") && module.get("enabled").getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }

    /** Copies one legacy setting's stored value (matched by name) into the merged module's map. */
    private static void copySetting(JsonObject from, JsonObject to, String key) {
        // Absent or non-object settings copy nothing; a present value is copied as stored, without
        // checking its type.
        if (!from.has("settings") || !from.get("settings").isJsonObject()) return;
        JsonObject settings = from.getAsJsonObject("settings");
        if (settings.has(key)) to.add(key, settings.get(key));
    }

    /**
     * Applies one saved module entry in a fixed order: settings, then extra data, then the change
     * notification, then the enabled switch.
     */
    private static void readModule(Module m, JsonObject obj) {
        // Read the switch up front but set it last (below), once the settings are loaded.
        Boolean enable = obj.has("enabled") ? obj.get("enabled").getAsBoolean() : null;
        if (obj.has("settings") && obj.get("settings").isJsonObject()) {
            JsonObject settings = obj.getAsJsonObject("settings");
            Map<Setting, String> keys = configKeys(m);
            for (Setting s : m.getSettings()) {
                String key = keys.get(s);
                // Lookup order is the current key, then LEGACY_SETTING_KEYS, then the British
                // spelling; the first key present wins, and a setting found under none keeps its
                // current value.
                if (!settings.has(key)) {
                    // A setting renamed since this was saved keeps its value.
                    String moved = LEGACY_SETTING_KEYS.get(m.getName() + "/" + key);
                    if (moved != null && settings.has(moved)) key = moved;
                }
                if (!settings.has(key)) {
                    // Older configs may spell "Colour" the British way.
                    String legacy = key.replace("Color", "Colour").replace("color", "colour");
                    if (!settings.has(legacy)) continue;
                    key = legacy;
                }
                JsonElement v = settings.get(key);
                // A conversion failure is caught per setting, so one bad value leaves only that
                // setting unchanged and the loop goes on.
                try {
                    if (s instanceof BooleanSetting b) b.setValue(v.getAsBoolean());
                    else if (s instanceof NumberSetting n) n.setValue(v.getAsDouble());
                    else if (s instanceof ColorSetting c) c.setARGB(v.getAsInt());
                    else if (s instanceof KeybindSetting k) k.setKey(v.getAsInt());
                    else if (s instanceof EnumSetting<?> en) en.setByName(v.getAsString());
                    else if (s instanceof StringSetting str) str.setValue(v.getAsString());
                } catch (Exception ignored) { /* a bad value is skipped; the rest must still apply */ }
            }
        }
        if (obj.has("extra") && obj.get("extra").isJsonObject()) m.readExtra(obj.getAsJsonObject("extra"));
        // Let the module react to the loaded values before it is switched on.
        m.onSettingsChanged();
        // A missing flag leaves the module's current state alone.
        if (enable != null) m.setEnabled(enable);
    }
}

/*
 * Keeps per-element HUD state in static maps keyed by each element's string key: a scale, a spawn
 * home position and a hidden flag. Scales are clamped to MIN..MAX, and a scale of exactly 1.0 is
 * never stored, so any key missing from the map reads back as native size. Only scales and hidden
 * keys go through write and read as JSON; home positions live only in memory and are recorded
 * again when elements are created.
 */
package dev.weldera.aurora.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-element HUD scale persistence. Modules that render a movable HUD element
 * expose it via {@link DraggableHud}; its scale is read here (defaulting to 1x)
 * and written to / read from a JSON object together with the hidden state.
 */
public final class HudScales {
    private HudScales() {
    }

    private static final Map<String, Float> SCALES = new ConcurrentHashMap<>();
    private static final Map<String, int[]> HOME = new ConcurrentHashMap<>();

    /**
     * Best-effort capture of each element's spawn position. Only the first
     * call per key is kept.
     */
    public static void rememberHome(String key, int x, int y) {
        // putIfAbsent keeps the first position recorded for a key, so later calls cannot move the
        // reset target. The null check matters because ConcurrentHashMap rejects null keys.
        if (key != null) HOME.putIfAbsent(key, new int[]{x, y});
    }

    public static int[] home(String key) {
        // Returns null for a null or never-recorded key; resetHudPos then leaves the position
        // alone and still resets scale and visibility.
        return key == null ? null : HOME.get(key);
    }

    public static final float MIN = 0.25f;
    public static final float MAX = 6.0f;

    public static float get(String key) {
        Float f = SCALES.get(key);
        return f == null ? 1.0f : f;
    }

    private static final java.util.Set<String> HIDDEN = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean hidden(String key) {
        return key != null && HIDDEN.contains(key);
    }

    public static void setHidden(String key, boolean hidden) {
        if (key == null) return;
        if (hidden) HIDDEN.add(key);
        else HIDDEN.remove(key);
    }

    public static void set(String key, float scale) {
        // Clamped first, so 8.0 is stored as 6.0 and 0.1 as 0.25. A result of exactly 1.0 removes
        // the entry instead, which keeps default-sized elements out of the saved JSON.
        float s = Math.max(MIN, Math.min(MAX, scale));
        if (s == 1.0f) SCALES.remove(key);
        else SCALES.put(key, s);
    }

    /**
     * Each property is added only when it has entries, so a root with no custom scales and nothing
     * hidden gains no HUD keys at all.
     */
    public static void write(JsonObject root) {
        if (!SCALES.isEmpty()) {
            JsonObject o = new JsonObject();
            for (var e : SCALES.entrySet()) o.addProperty(e.getKey(), e.getValue());
            root.add("hudScales", o);
        }
        if (!HIDDEN.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String k : HIDDEN) a.add(k);
            root.add("hudHidden", a);
        }
    }

    public static void read(JsonObject root) {
        // Both sets are cleared before the null check, so reading a null root resets every element
        // to default scale and visible.
        SCALES.clear();
        HIDDEN.clear();
        if (root == null) return;
        if (root.has("hudScales") && root.get("hudScales").isJsonObject()) {
            JsonObject o = root.getAsJsonObject("hudScales");
            for (String k : o.keySet()) {
                // Values pass through set, so out-of-range saved scales are clamped on load, and
                // an entry that is not a number is skipped without affecting the rest.
                try {
                    set(k, o.get(k).getAsFloat());
                } catch (Exception ignored) {
                }
            }
        }
        if (root.has("hudHidden") && root.get("hudHidden").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("hudHidden")) {
                try {
                    HIDDEN.add(e.getAsString());
                } catch (Exception ignored) {
                }
            }
        }
    }
}

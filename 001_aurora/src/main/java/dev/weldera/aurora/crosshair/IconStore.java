package dev.weldera.aurora.crosshair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.IconTex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of named multi-frame icons.
 *
 * <p>Each icon is registered once with a key, offsets, and default frames; the store keeps a
 * snapshot for {@link #reset} and {@link #isDefault}.
 *
 * <p>Wire format: each frame is {@code dim} rows of {@code dim} chars ({@code 0}/{@code 1}) joined
 * by {@code /}. {@link #write} stores each non-default icon as the object
 * {@code {"frames":[...],"paint":[[cells],...],"speed":N,"size":F,"offsetX":I,"offsetY":I}},
 * where {@code paint[i]} mirrors frame {@code i} and lists coloured cells as {@code "x,y,hex"}.
 * {@link #read} also accepts a single frame-string in place of the object.
 */
public final class IconStore {

    /** Grid dimension; all frames are {@code SIZE x SIZE}, centre {@code SIZE/2}. */
    public static final int SIZE = 15;

    private IconStore() {
    }

    /** Registered animations, display order. Mutated in place via {@link IconAnimation} accessors. */
    private static final Map<String, IconAnimation> ICONS = new LinkedHashMap<>();

    /** Snapshots taken at registration, used by {@link #reset} and {@link #isDefault}. */
    private static final Map<String, IconAnimation> DEFAULTS = new LinkedHashMap<>();

    /** Keys registered via {@link #registerHidden}, kept out of {@link #keys}. */
    private static final Set<String> HIDDEN = new HashSet<>();

    /**
     * Registers an icon with the given key, offsets, speed and one or more frames; size defaults
     * to {@code 1.0}. The default snapshot is taken from the initial state and is what
     * {@link #reset} restores.
     */
    public static void register(String key, int offsetX, int offsetY, int speed, int[][]... shapes) {
        // The constructor copies the shapes, so callers may reuse their arrays.
        IconAnimation anim = new IconAnimation(offsetX, offsetY, shapes);
        // Clamped to 1..100.
        anim.setSpeed(speed);
        ICONS.put(key, anim);
        // The snapshot is a deep copy, so later in-place edits never reach it. Registering a key
        // again replaces both the icon and its default.
        DEFAULTS.put(key, anim.copyOf());
    }

    /**
     * Registers an icon that loads and saves like any other and can be fetched via {@link #get},
     * but is never listed by {@link #keys}.
     */
    public static void registerHidden(String key, int offsetX, int offsetY, int speed, int[][]... shapes) {
        register(key, offsetX, offsetY, speed, shapes);
        HIDDEN.add(key);
    }

    public static IconAnimation get(String key) {
        return ICONS.get(key);
    }

    /** Registered icon keys in registration order, excluding {@link #registerHidden hidden} icons. */
    public static Iterable<String> keys() {
        // Built fresh on each call. Hidden icons remain in ICONS, so read and write still cover
        // them.
        List<String> visible = new ArrayList<>();
        for (String k : ICONS.keySet()) {
            if (!HIDDEN.contains(k)) {
                visible.add(k);
            }
        }
        return visible;
    }

    /** True if {@code key} currently equals its registered default. */
    public static boolean isDefault(String key) {
        IconAnimation anim = ICONS.get(key);
        IconAnimation d = DEFAULTS.get(key);
        // Unknown keys report false.
        return anim != null && d != null && anim.matches(d);
    }

    // ---- editor mutations: every write invalidates the touched grid's texture cache ----

    /** Sets cell ({@code x},{@code y}) of {@code frame} to {@code value}; out-of-range cells are ignored. */
    public static void set(String key, int frameIndex, int x, int y, int value) {
        IconAnimation anim = ICONS.get(key);
        if (anim == null) {
            return;
        }
        int[][] g = anim.frame(frameIndex);
        if (g == null || y < 0 || y >= g.length || x < 0 || x >= g[y].length) {
            return;
        }
        // Compares the exact value, so repainting a colour with a different colour still counts as
        // a change.
        if (g[y][x] == value) {
            return; // no-op paint: nothing changed, so no cache invalidation is owed
        }
        g[y][x] = value;
        // Grid identity is stable across in-place edits, so drop this frame's texture by reference.
        IconTex.invalidate(g);
    }

    /**
     * Replaces {@code frame}'s grid in place with {@code shape}; cells outside {@code shape}
     * become {@code 0}. Writes in place so the grid keeps its identity.
     */
    public static void replace(String key, int frameIndex, int[][] shape) {
        IconAnimation anim = ICONS.get(key);
        if (anim == null || shape == null) {
            return;
        }
        int[][] g = anim.frame(frameIndex);
        if (g == null) {
            return;
        }
        // Loops over the target's own dimensions, so a larger shape is cut off and a smaller one
        // is padded with 0. Values, colours included, are copied verbatim.
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g[y].length; x++) {
                g[y][x] = (y < shape.length && x < shape[y].length) ? shape[y][x] : 0;
            }
        }
        // Same grid instance, new content: invalidate so the cached texture re-uploads.
        IconTex.invalidate(g);
    }

    /** Clears {@code frame} to all off. */
    public static void clear(String key, int frameIndex) {
        IconAnimation anim = ICONS.get(key);
        if (anim == null) {
            return;
        }
        int[][] g = anim.frame(frameIndex);
        if (g == null) {
            return;
        }
        for (int[] row : g) {
            Arrays.fill(row, 0);
        }
        // In-place clear, same grid instance — invalidate (see replace) or the emptied frame
        // keeps displaying its cached pre-clear texture.
        IconTex.invalidate(g);
    }

    /** Restores {@code key} to its registered default (deep-copied, so the snapshot stays pristine). */
    public static void reset(String key) {
        IconAnimation anim = ICONS.get(key);
        IconAnimation d = DEFAULTS.get(key);
        if (anim == null || d == null) {
            return;
        }
        // copyFrom deep-copies the default, drops the old textures, and restarts playback.
        anim.copyFrom(d);
    }

    /**
     * Writes customized icons (any that differ from their registered default) into {@code json}
     * under {@code crosshairIcons}, each in the object form. Nothing is written when every icon
     * is default. {@code paint} is included only if some frame has coloured cells.
     */
    public static void write(JsonObject json) {
        JsonObject icons = new JsonObject();
        for (Map.Entry<String, IconAnimation> e : ICONS.entrySet()) {
            // Only edited icons are saved. Untouched icons come back from registration on load.
            if (isDefault(e.getKey())) continue;
            IconAnimation anim = e.getValue();
            JsonArray frames = new JsonArray();
            JsonArray paint = new JsonArray();
            boolean painted = false;
            for (int i = 0; i < anim.frameCount(); i++) {
                // encode collapses colour values to '1'. The actual colours travel separately in
                // paint.
                frames.add(encode(anim.frame(i)));
                JsonArray cells = colors(anim.frame(i));
                painted |= !cells.isEmpty();
                paint.add(cells);
            }
            JsonObject o = new JsonObject();
            o.add("frames", frames);
            // Paint parallel to frames[]; omitted when no frame has coloured cells.
            if (painted) o.add("paint", paint);
            o.addProperty("speed", anim.getSpeed());
            o.addProperty("size", anim.getSize());
            o.addProperty("offsetX", anim.getOffsetX());
            o.addProperty("offsetY", anim.getOffsetY());
            icons.add(e.getKey(), o);
        }
        if (!icons.isEmpty()) json.add("crosshairIcons", icons);
    }

    /**
     * Restores icons from {@code json}'s {@code crosshairIcons} block. Each key is either a
     * single frame-string or an object with {@code frames} (and optional {@code paint},
     * {@code speed}, {@code size}, {@code offsetX}/{@code offsetY}). Frames that fail to decode
     * leave the icon's current frames.
     */
    public static void read(JsonObject json) {
        // Without the block, every icon keeps its current state.
        if (!json.has("crosshairIcons")) return;
        JsonObject icons = json.getAsJsonObject("crosshairIcons");

        // Iterate the registry (not the saved keys) so each icon decodes at its own dim and
        // unregistered saved keys are ignored.
        for (String key : ICONS.keySet()) {
            if (!icons.has(key)) continue;
            IconAnimation anim = ICONS.get(key);
            JsonElement el = icons.get(key);
            // A bare string replaces the frames with one frame. Speed, size and offset are kept.
            if (el.isJsonPrimitive()) {
                // single frame
                int[][] g = decode(el.getAsString(), anim.dim());
                if (g != null) applyFrames(anim, new int[][][]{g});
            } else if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                if (o.has("frames") && o.get("frames").isJsonArray()) {
                    JsonArray arr = o.getAsJsonArray("frames");
                    int[][][] parsed = new int[arr.size()][][];
                    // An empty frames array counts as a failure, so the icon keeps at least its
                    // current frames.
                    boolean ok = arr.size() > 0;
                    for (int i = 0; i < arr.size(); i++) {
                        int[][] g = decode(arr.get(i).getAsString(), anim.dim());
                        if (g == null) {
                            ok = false;
                            // One bad frame rejects the whole set, so frames are never partly
                            // applied.
                            break;
                        }
                        parsed[i] = g;
                    }
                    if (ok) applyFrames(anim, parsed);
                }
                // Per-pixel colour (parallel to frames[]); absent/short entries leave cells as they are.
                if (o.has("paint") && o.get("paint").isJsonArray()) {
                    JsonArray paint = o.getAsJsonArray("paint");
                    for (int i = 0; i < paint.size() && i < anim.frameCount(); i++) {
                        if (paint.get(i).isJsonArray()) applyColors(anim.frame(i), paint.get(i).getAsJsonArray());
                    }
                }
                // Applied after applyFrames, which carries the old speed and size over, so saved
                // values win.
                if (o.has("speed")) anim.setSpeed(o.get("speed").getAsInt());
                if (o.has("size")) anim.setSize(o.get("size").getAsFloat());
                // The offset changes only when both coordinates are present.
                if (o.has("offsetX") && o.has("offsetY")) {
                    anim.setOffset(o.get("offsetX").getAsInt(), o.get("offsetY").getAsInt());
                }
            }
        }
    }

    /**
     * Replaces {@code anim}'s frames with {@code frames}, preserving its speed, size and offset.
     */
    private static void applyFrames(IconAnimation anim, int[][][] frames) {
        // decode used anim.dim(), so the new animation takes the same dim from frames[0]. copyFrom
        // also restarts playback.
        IconAnimation loaded = new IconAnimation(anim.getOffsetX(), anim.getOffsetY(), frames);
        loaded.setSpeed(anim.getSpeed());
        loaded.setSize(anim.getSize());
        anim.copyFrom(loaded);
    }

    /** Per-pixel colours of a frame as {@code "x,y,hex"} cells; values other than 0 and 1 only. */
    private static JsonArray colors(int[][] grid) {
        JsonArray out = new JsonArray();
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                int v = grid[y][x];
                // 0 is off and 1 is plain on. Any other value is a colour and gets saved.
                if (v == 0 || v == 1) continue;
                // Negative values print as 8 hex digits in two's complement. For example,
                // 0xFF00FF00 prints as "ff00ff00".
                out.add(x + "," + y + "," + Integer.toHexString(v));
            }
        }
        return out;
    }

    /** Applies a frame's {@code "x,y,hex"} colour cells onto {@code grid} (off cells skipped). */
    private static void applyColors(int[][] grid, JsonArray cells) {
        if (grid == null) return;
        for (JsonElement el : cells) {
            try {
                String[] parts = el.getAsString().split(",");
                // Anything other than exactly three comma-separated parts is skipped.
                if (parts.length != 3) continue;
                int x = Integer.parseInt(parts[0]);
                int y = Integer.parseInt(parts[1]);
                // Paint can only recolour cells that the decoded frame has on.
                if (y < 0 || y >= grid.length || x < 0 || x >= grid[y].length || grid[y][x] == 0) continue;
                // Parsed as a long, then cast, so 8-digit values like "ff00ff00" round-trip. An
                // Integer.parseInt would overflow on them.
                grid[y][x] = (int) Long.parseLong(parts[2], 16);
            } catch (Exception ignored) {
                // Malformed cell -> skip
            }
        }
    }

    /** Encodes a grid as rows separated by {@code /}, one {@code 0}/{@code 1} char per cell. */
    private static String encode(int[][] grid) {
        StringBuilder sb = new StringBuilder();
        for (int[] row : grid) {
            if (sb.length() > 0) sb.append('/');
            // Any non-zero value, colours included, encodes as '1'.
            for (int b : row) sb.append(b == 0 ? '0' : '1');
        }
        return sb.toString();
    }

    /** Decodes a {@code dim x dim} grid string, or {@code null} if malformed. */
    private static int[][] decode(String s, int dim) {
        if (s == null) return null;
        // String.split drops trailing empty strings, so a trailing '/' does not add a row.
        String[] rows = s.split("/");
        // A dim of 15 needs 15 rows of 15 characters, 239 characters with the separators. Any
        // other size is rejected.
        if (rows.length != dim) return null;
        int[][] g = new int[dim][dim];
        for (int y = 0; y < dim; y++) {
            if (rows[y].length() != dim) return null;
            // Every character except '1' reads as off.
            for (int x = 0; x < dim; x++) g[y][x] = rows[y].charAt(x) == '1' ? 1 : 0;
        }
        return g;
    }
}

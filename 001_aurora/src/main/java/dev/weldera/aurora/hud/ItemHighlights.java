/*
 * Keeps an insertion-ordered map from an item key, optionally scoped to one enchantment, to a
 * highlight look, and picks the look a given class_1799 should get. Keys turn into "item" or
 * "item@enchantment" strings for JSON. write stores style, rgb and pulse under "highlights", and
 * read rebuilds the map from that. The map is static and starts with a single DEFAULT entry for
 * class_1802.field_8575. all() returns the live map, so callers change the same shared state;
 * nothing here locks it.
 */
package dev.weldera.aurora.hud;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9304;

/** highlight map: item id + optional enchantment -> look. bare = whole item, with enchantment = only when that enchantment is on the stack */
public final class ItemHighlights {
    private ItemHighlights() {}

    public enum Style { Glow, Border, Corners, Solid }

    /**
     * A null enchantment means the key matches the item whatever enchantments the stack has.
     */
    public record Key(class_2960 item, class_2960 enchantment) {
        public static Key of(class_1792 item) { return new Key(id(item), null); }
        public Key with(class_2960 ench) { return new Key(item, ench); }

        public String encode() {
            // A scoped key encodes as the item id, '@', then the enchantment id, which decode
            // splits again.
            return enchantment == null ? item.toString() : item + "@" + enchantment;
        }

        public static Key decode(String s) {
            if (s == null || s.isEmpty()) return null;
            // The string is split at the first '@'. If method_12829 gives null for the item part,
            // decode returns null.
            int at = s.indexOf('@');
            class_2960 item = class_2960.method_12829(at < 0 ? s : s.substring(0, at));
            if (item == null) return null;
            class_2960 ench = at < 0 ? null : class_2960.method_12829(s.substring(at + 1));
            // An enchantment part that does not parse leaves ench null, so the result is the bare
            // key for that item.
            return new Key(item, at >= 0 && ench == null ? null : ench);
        }
    }

    /** rgb stored without alpha; pulse = cycle speed */
    public record Highlight(Style style, int rgb, double pulse) {
        /**
         * DEFAULT is Solid with colour 0xFFEA6A and pulse speed 1.0.
         */
        public static final Highlight DEFAULT = new Highlight(Style.Solid, 0xFFEA6A, 1.0);
    }

    /** insertion-ordered, seeded with the default golden apple */
    private static final Map<Key, Highlight> ENTRIES = new LinkedHashMap<>();
    static {
        ENTRIES.put(Key.of(class_1802.field_8575), Highlight.DEFAULT);
    }

    private static class_2960 id(class_1792 item) {
        return class_7923.field_41178.method_10221(item);
    }

    public static Map<Key, Highlight> all() { return ENTRIES; }

    public static boolean isEmpty() { return ENTRIES.isEmpty(); }

    /** the highlight a real stack gets: an enchantment-scoped entry on the stack wins, else the plain one */
    public static Highlight forStack(class_1799 stack) {
        // Returns null for a null or method_7960 stack, or when no entries exist.
        if (stack == null || stack.method_7960() || ENTRIES.isEmpty()) return null;
        class_2960 item = id(stack.method_7909());
        Highlight plain = null;
        class_9304 enchantments = null;
        // Entries are scanned in insertion order, and the first matching enchantment-scoped entry
        // returns at once. The stack's enchantments are fetched lazily, at most once, and only
        // when a scoped key for this item is met. With entries X -> Solid and X@e -> Glow, a stack
        // of X carrying e gets Glow; without e it gets Solid.
        for (var e : ENTRIES.entrySet()) {
            Key key = e.getKey();
            if (!key.item().equals(item)) continue;
            if (key.enchantment() == null) { if (plain == null) plain = e.getValue(); continue; }
            if (enchantments == null) enchantments = class_1890.method_57532(stack);
            if (hasEnchantment(enchantments, key.enchantment())) return e.getValue();
        }
        return plain;
    }

    private static boolean hasEnchantment(class_9304 on, class_2960 wanted) {
        // Each entry's registry key identifier is compared with wanted. Entries whose method_40230
        // is empty never match.
        for (class_6880<class_1887> entry : on.method_57534()) {
            if (entry.method_40230().map(class_5321::method_29177).filter(wanted::equals).isPresent()) return true;
        }
        return false;
    }

    /** true if any highlight entry covers this item (any enchantment variant) */
    public static boolean has(class_1792 item) {
        class_2960 id = id(item);
        // The enchantment part is ignored, so both bare and scoped keys for the item count.
        for (Key key : ENTRIES.keySet()) if (key.item().equals(id)) return true;
        return false;
    }

    /** adds a bare item highlight (default look) if none; returns its key */
    public static Key add(class_1792 item) {
        Key key = Key.of(item);
        // putIfAbsent keeps any existing look, and the entry's position does not change.
        ENTRIES.putIfAbsent(key, Highlight.DEFAULT);
        return key;
    }

    public static void remove(Key key) { ENTRIES.remove(key); }

    /**
     * Unknown keys yield DEFAULT without storing it.
     */
    public static Highlight get(Key key) { return ENTRIES.getOrDefault(key, Highlight.DEFAULT); }

    public static void set(Key key, Highlight highlight) {
        // A null key or highlight is ignored silently.
        if (key != null && highlight != null) ENTRIES.put(key, highlight);
    }

    /** rekeys an entry in place (keeping its position + its look), replacing any existing entry at the target key */
    public static Key rekey(Key from, Key to) {
        // A no-op rekey, or one whose source is absent, returns from unchanged.
        if (from == null || to == null || from.equals(to) || !ENTRIES.containsKey(from)) return from;
        Map<Key, Highlight> rebuilt = new LinkedHashMap<>();
        for (var e : ENTRIES.entrySet()) {
            // The entries are copied so that to takes from's position. Any older entry at to is
            // dropped, and its look is lost. For example, [A, B, C] after rekey(A, C) becomes [C
            // with A's look, B].
            if (e.getKey().equals(from)) rebuilt.put(to, e.getValue());
            else if (!e.getKey().equals(to)) rebuilt.put(e.getKey(), e.getValue());
        }
        // clear then putAll keeps the same map instance, so references handed out by all() stay
        // valid.
        ENTRIES.clear();
        ENTRIES.putAll(rebuilt);
        return to;
    }

    public static void write(JsonObject root) {
        if (ENTRIES.isEmpty()) { root.add("highlights", new JsonObject()); return; } // explicit "none" (absent key = keep defaults)
        JsonObject out = new JsonObject();
        for (var e : ENTRIES.entrySet()) {
            Highlight h = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("style", h.style().name());
            o.addProperty("rgb", h.rgb());
            o.addProperty("pulse", h.pulse());
            // Each entry is keyed by its encoded key, for example
            // {"style":"Solid","rgb":16771690,"pulse":1.0} for DEFAULT.
            out.add(e.getKey().encode(), o);
        }
        root.add("highlights", out);
    }

    public static void read(JsonObject root) {
        // A missing or non-object "highlights" leaves the current entries, including the seeded
        // one, in place. Any object, even an empty one, replaces them all.
        if (root == null || !root.has("highlights") || !root.get("highlights").isJsonObject()) return;
        ENTRIES.clear();
        JsonObject in = root.getAsJsonObject("highlights");
        for (String id : in.keySet()) {
            try {
                Key key = Key.decode(id);
                // Keys whose item method_10250 does not find in field_41178 are skipped.
                if (key == null || !class_7923.field_41178.method_10250(key.item())) continue;
                JsonObject o = in.getAsJsonObject(id);
                // Missing fields fall back to DEFAULT's values. The put runs only after every
                // field has parsed, so a malformed entry adds nothing and the catch moves on to
                // the next one.
                ENTRIES.put(key, new Highlight(
                        styleOf(o.has("style") ? o.get("style").getAsString() : null),
                        o.has("rgb") ? o.get("rgb").getAsInt() : Highlight.DEFAULT.rgb(),
                        o.has("pulse") ? o.get("pulse").getAsDouble() : Highlight.DEFAULT.pulse()));
            } catch (Exception ignored) {}
        }
    }

    private static Style styleOf(String name) {
        if (name == null) return Highlight.DEFAULT.style();
        // Style names match case-insensitively, and unknown names fall back to Solid.
        for (Style s : Style.values()) if (s.name().equalsIgnoreCase(name)) return s;
        return Highlight.DEFAULT.style();
    }
}

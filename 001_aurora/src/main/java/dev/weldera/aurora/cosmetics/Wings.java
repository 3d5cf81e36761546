package dev.weldera.aurora.cosmetics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wings you can wear: several designs, each with several two-colour
 * colorways. A worn wing travels as one stored string, e.g. "angel.pearl";
 * the starter colorway collapses to the bare design id.
 */
public final class Wings {

    private Wings() {}

    /** One wing design, with its colorway roster; the first way is the starter. */
    public record Wing(String id, String label, Style style, float spread, List<Colorway> ways) {
        /**
         * A null or unknown way id falls back to the first colorway, so every design needs at
         * least one way or get(0) throws.
         */
        public Colorway way(String wayId) {
            if (wayId != null) for (Colorway c : ways) if (c.id().equals(wayId)) return c;
            return ways.get(0);
        }
    }

    /** The shape family a design is drawn with. */
    public enum Style {
        Feathered,
        Membrane,
        Flutter,
        Ribbon,
        Plated,
        Shards,
        Scythe,
        Orbital,
        Quill,
        Lattice,
        Bone,
        Pyre,
        Insect,
        Prism,
        Tide,
        Circuit
    }

    /** One kept wing ready to render: the design plus its chosen colorway (two colours). */
    public record Worn(Wing wing, Colorway way) {
        /**
         * Shortcuts so render code can read colours and shape without unpacking the design and
         * colorway.
         */
        public int inner()          { return way.inner(); }
        public int outer()          { return way.outer(); }
        public Style style()        { return wing.style(); }
        public float spread()       { return wing.spread(); }
        public String id()          { return wing.id(); }
    }

    /**
     * Insertion order makes all() list the built-ins in declaration order, then remote wings in
     * the order they arrived. A remote wing that reuses an existing id replaces that entry and
     * keeps its position.
     */
    private static final Map<String, Wing> BY_ID = new LinkedHashMap<>();

    /** Ids added by the last registerRemote call, so the next call can replace them. */
    private static final java.util.Set<String> REMOTE_IDS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Pixel art per wing id, replaced wholesale by registerArt. */
    private static final Map<String, String[]> ART = new java.util.concurrent.ConcurrentHashMap<>();

    /** Palette per wing id, replaced wholesale by registerArt. */
    private static final Map<String, int[]> PALETTES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Swap in a new set of remote wings, dropping the previous remote set first. */
    public static void registerRemote(java.util.List<Wing> items) {
        // The previous remote ids are removed (or restored to their built-in design) before the new
        // set is added, so a wing dropped from the remote list disappears instead of lingering.
        for (String id : REMOTE_IDS) {
            Wing b = BUILT_IN.get(id);
            if (b != null) BY_ID.put(id, b); else BY_ID.remove(id);
        }
        REMOTE_IDS.clear();
        // With duplicate ids in the list, the later wing wins.
        for (Wing w : items) {
            BY_ID.put(w.id(), w);
            REMOTE_IDS.add(w.id());
        }
    }

    /** Replace the art and palette maps. */
    public static void registerArt(Map<String, String[]> art, Map<String, int[]> palettes) {
        // These are ConcurrentHashMaps, so a null key or value in the given maps makes putAll
        // throw.
        ART.clear();
        ART.putAll(art);
        PALETTES.clear();
        PALETTES.putAll(palettes);
    }

    /** The pixel art for a design, or null if none. */
    public static String[] artOf(String id) { return id == null ? null : ART.get(id); }

    /** A design's palette, or null if none. */
    public static int[] paletteOf(String id) { return id == null ? null : PALETTES.get(id); }

    /** Every currently registered remote wing id, sorted. */
    public static java.util.List<String> remoteIds() {
        // Returns a sorted copy, so the caller can change it without touching the registered set.
        java.util.List<String> out = new java.util.ArrayList<>();
        out.addAll(REMOTE_IDS);
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Used when storing a wing. resolve also accepts ':' for ids written in the legacy form.
     */
    private static final char SEP = '.';

    private static void add(Wing w) { BY_ID.put(w.id(), w); }

    public record Colorway(String id, String label, int inner, int outer) {}

    static {
        // The first colorway of each design is its starter, which store() writes as the bare
        // design id.
        add(new Wing("angel", "Angel", Style.Feathered, 24, List.of(
                new Colorway("pearl",  "Pearl",   0xFFFFFFFF, 0xFFDCC6FF),
                new Colorway("seraph", "Seraph",  0xFFFFF0C2, 0xFFFFB347),
                new Colorway("phoenix","Phoenix", 0xFFFFF3B0, 0xFFE02A12),
                new Colorway("raven",  "Raven",   0xFF3A3F52, 0xFF0B0C12),
                new Colorway("solar",  "Solar",   0xFFFFFBE0, 0xFFFF9A00))));

        add(new Wing("dragon", "Dragon", Style.Membrane, 30, List.of(
                new Colorway("scale",   "Scale",   0xFF7A1F1F, 0xFFFF6A2A),
                new Colorway("wraith",  "Wraith",  0xFF2A1B3D, 0xFF8B5BD6),
                new Colorway("abyss",   "Abyss",   0xFF0E1A3C, 0xFF2EE0D6),
                new Colorway("infernal","Infernal",0xFF1A0A0A, 0xFFFF4A1E),
                new Colorway("tempest", "Tempest", 0xFFD8E8FF, 0xFF2A4FA8))));

        add(new Wing("fairy", "Fairy", Style.Flutter, 17, List.of(
                new Colorway("blossom", "Blossom", 0xFFBFFFF0, 0xFFFF8FD6),
                new Colorway("monarch", "Monarch", 0xFFFFA23C, 0xFF3A1A0A),
                new Colorway("lotus",   "Lotus",   0xFFFFE9F5, 0xFFD64BA8),
                new Colorway("hornet",  "Hornet",  0xFFFFD84B, 0xFF1A1A1A),
                new Colorway("prism",   "Prism",   0xFF6EE0FF, 0xFFFF6EC4))));

        add(new Wing("aurora", "Aurora", Style.Ribbon, 24, List.of(
                new Colorway("borealis", "Borealis", 0xFF7FE3D8, 0xFFA05CFF),
                new Colorway("frost",    "Frost",    0xFFE8FBFF, 0xFF4FA8FF),
                new Colorway("nebula",   "Nebula",   0xFF4B2AA8, 0xFFFF6EC4),
                new Colorway("verdant",  "Verdant",  0xFFE8FFC2, 0xFF2E9E4F),
                new Colorway("ember",    "Ember",    0xFFFFC26E, 0xFF8C1A0A))));

        add(new Wing("aegis", "Aegis", Style.Plated, 20, List.of(
                new Colorway("iron",    "Iron",    0xFFD8DEEA, 0xFF6E7688),
                new Colorway("gilded",  "Gilded",  0xFFFFE9A8, 0xFF9A6E1A),
                new Colorway("obsid",   "Obsidian",0xFF4A3A6E, 0xFF12101E),
                new Colorway("coral",   "Coral",   0xFFFFD8CE, 0xFFE0524A),
                new Colorway("jade",    "Jade",    0xFFDCFFE8, 0xFF2E8C6A))));

        add(new Wing("relic", "Relic", Style.Shards, 26, List.of(
                new Colorway("rune",     "Rune",     0xFFBFE9FF, 0xFF4A7AE0),
                new Colorway("amethyst", "Amethyst", 0xFFE0C6FF, 0xFF7A2ED6),
                new Colorway("cinder",   "Cinder",   0xFFFFC26E, 0xFFC22A12),
                new Colorway("spectre",  "Spectre",  0xFFE8FFF8, 0xFF2EC4A8),
                new Colorway("onyx",     "Onyx",     0xFF6E6E88, 0xFF14141E))));

        add(new Wing("reaper", "Reaper", Style.Scythe, 22, List.of(
                new Colorway("bone",  "Bone",    0xFFF4F0E2, 0xFF8C8474),
                new Colorway("blood", "Blood",   0xFFFF8A7A, 0xFF7A0A1A),
                new Colorway("wisp",  "Wisp",    0xFFCFF6FF, 0xFF2E6ED6),
                new Colorway("venom", "Venom",   0xFFD8FF8A, 0xFF3A7A1A),
                new Colorway("void",  "Void",    0xFFB794F6, 0xFF1B1030))));

        add(new Wing("clockwork", "Clockwork", Style.Orbital, 18, List.of(
                new Colorway("brass",  "Brass",  0xFFF2D9A0, 0xFF8A6A22),
                new Colorway("cobalt", "Cobalt", 0xFFCFE0FF, 0xFF2A4FA8),
                new Colorway("verdi",  "Verdigris",0xFFCFF6E8, 0xFF2E8C6A),
                new Colorway("rose",   "Rose",   0xFFFFD8E8, 0xFFC2487A),
                new Colorway("noir",   "Noir",   0xFF9A9AAE, 0xFF14141E))));

        add(new Wing("quill", "Quill", Style.Quill, 27, List.of(
                new Colorway("dove",  "Dove",   0xFFFFFFFF, 0xFF9AA4C0),
                new Colorway("raven", "Raven",  0xFF5A6070, 0xFF0B0C12),
                new Colorway("flame", "Flame",  0xFFFFE9A8, 0xFFD62A12),
                new Colorway("bloom", "Bloom",  0xFFFFE9F5, 0xFFD64BA8),
                new Colorway("moss",  "Moss",   0xFFE8FFC2, 0xFF3A7A2E))));

        add(new Wing("lattice", "Lattice", Style.Lattice, 21, List.of(
                new Colorway("quartz",  "Quartz",  0xFFF4F0FF, 0xFF9A8ADC),
                new Colorway("beryl",   "Beryl",   0xFFDCFFF4, 0xFF1E9E8A),
                new Colorway("garnet",  "Garnet",  0xFFFFD0D0, 0xFFA01230),
                new Colorway("topaz",   "Topaz",   0xFFFFF0C2, 0xFFC28A1A),
                new Colorway("void",    "Void",    0xFFB794F6, 0xFF1B1030))));

        add(new Wing("ossuary", "Ossuary", Style.Bone, 23, List.of(
                new Colorway("bleached","Bleached",0xFFF6F2E4, 0xFF9A9078),
                new Colorway("tar",    "Tar",    0xFF6E6A78, 0xFF14121A),
                new Colorway("verdigris",  "Verdigris",0xFFDCFFF0, 0xFF2E8C6A),
                new Colorway("rust",   "Rust",   0xFFE8B080, 0xFF8A3A12),
                new Colorway("witch",  "Witchlight", 0xFFCFFFB0, 0xFF4A9E2E))));

        add(new Wing("pyre", "Pyre", Style.Pyre, 19, List.of(
                new Colorway("blaze","Blaze",   0xFFFFE9A8, 0xFFE0400E),
                new Colorway("soul",  "Soul",    0xFFCFF6FF, 0xFF2E8CD6),
                new Colorway("wither","Wither",  0xFFCFC6E0, 0xFF3A2A5C),
                new Colorway("bloom", "Bloom",   0xFFFFE0F0, 0xFFD62A8A),
                new Colorway("acid",  "Acid",    0xFFF0FFC2, 0xFF5CCA1A))));

        add(new Wing("mayfly", "Mayfly", Style.Insect, 15, List.of(
                new Colorway("gossamer","Gossamer",0xFFEAF6FF, 0xFF9AC6E8),
                new Colorway("hornet","Hornet",  0xFFFFD84B, 0xFF3A2A08),
                new Colorway("beetle","Beetle",  0xFFCFFFE0, 0xFF1E7A5C),
                new Colorway("ember", "Ember",   0xFFFFC28A, 0xFFC2400E),
                new Colorway("orchid","Orchid",  0xFFF0DCFF, 0xFF8A3AD6))));
    }

    // Built-in designs as authored, restored when a remote wing that shadowed one is dropped.
    private static final Map<String, Wing> BUILT_IN = Map.copyOf(BY_ID);

    /** Every wing: the built-ins plus the registered remote ones. */
    public static Iterable<Wing> all() { return BY_ID.values(); }
    public static Wing design(String id) { return id == null ? null : BY_ID.get(id); }

    /** The stored string for a design + way: the starter collapses to the bare id. */
    public static String store(String designId, String wayId) {
        Wing w = design(designId);
        // An unknown design stores as "", which resolve reads back as nothing worn.
        if (w == null) return "";
        // For example, ("angel", "pearl") and ("angel", null) both give "angel", while ("angel",
        // "raven") gives "angel.raven".
        return wayId == null || wayId.equals(w.ways().get(0).id()) ? designId : designId + SEP + wayId;
    }

    /** Maps old bare colorway ids onto their "design:colorway" form, so wings stored
     *  under those ids still resolve. */
    private static final java.util.Map<String, String> LEGACY = java.util.Map.ofEntries(
            java.util.Map.entry("seraph",  "angel:seraph"),
            java.util.Map.entry("phoenix", "angel:phoenix"),
            java.util.Map.entry("raven",   "angel:raven"),
            java.util.Map.entry("solar",   "angel:solar"),
            java.util.Map.entry("wraith",  "dragon:wraith"), java.util.Map.entry("abyss", "dragon:abyss"),
            java.util.Map.entry("infernal","dragon:infernal"), java.util.Map.entry("tempest", "dragon:tempest"),
            java.util.Map.entry("monarch", "fairy:monarch"), java.util.Map.entry("lotus", "fairy:lotus"),
            java.util.Map.entry("hornet",  "fairy:hornet"), java.util.Map.entry("prism", "fairy:prism"),
            java.util.Map.entry("frost",   "aurora:frost"), java.util.Map.entry("nebula", "aurora:nebula"),
            java.util.Map.entry("verdant", "aurora:verdant"),
            java.util.Map.entry("ember",   "aurora:ember"));

    /** Parse a stored string into a drawable wing. Null for an empty/null store
     *  (nothing worn) or an unknown design; an unknown colorway falls back to the starter. */
    public static Worn resolve(String stored) {
        // An empty string means nothing is worn, matching what store() returns for an unknown
        // design.
        if (stored == null || stored.isEmpty()) return null;
        // Only an exact whole-string match is rewritten. A bare "raven" becomes "angel:raven" even
        // though quill also has a raven way, while "quill.raven" passes through unchanged.
        stored = LEGACY.getOrDefault(stored, stored); // migrate old ids before parsing
        // '.' is looked for first, and ':' only when there is no '.', so "a.b:c" splits at the dot
        // into design "a" and way "b:c".
        int at = stored.indexOf(SEP);
        if (at < 0) at = stored.indexOf(':');
        // For example, "dragon.abyss" gives design "dragon" and way "abyss", while "dragon" alone
        // gives the design with no way.
        Wing w = design(at < 0 ? stored : stored.substring(0, at));
        if (w == null) return null; // unknown design → render nothing
        // A trailing separator, as in "angel.", yields an empty way id that matches nothing, so
        // the starter colorway is used.
        return new Worn(w, w.way(at < 0 ? null : stored.substring(at + 1)));
    }
}

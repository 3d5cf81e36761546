package dev.weldera.aurora.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hat and ear catalog. Ids may carry a colorway ("design.colorway"); legacy ids are
 * mapped onto a design and colorway.
 */
public final class Hats {

    private Hats() {}

    public enum Kind { Hat, Ears }

    /**
     * EarShape rejects art whose size differs from these.
     */
    public static final int ART_W = 9, ART_H = 12;

    /**
     * Ear shape: size, spread and lean plus a 9x12 template art ('#' outline, 'o' fill).
     */
    public record EarShape(float width, float height, float depth, float spread, float lean,
            String[] art) {

        public EarShape {
            // Rows count spaces too: each must be exactly 9 characters.
            if (art.length != ART_H) throw new IllegalArgumentException("ear art must be " + ART_H + " rows");
            for (String row : art)
                if (row.length() != ART_W)
                    throw new IllegalArgumentException("ear art rows must be " + ART_W + " wide, got \"" + row + "\"");
        }
    }

    /** the colorways offered for a design; the first one keeps the design's own colors. */
    private static List<Colorways.Way> coatsFor(int inner, int outer) {
        // The first entry is the design's own colors with alpha dropped; inWay treats index 0 as
        // the unchanged design.
        return List.of(
            Colorways.way("natural", "Natural", inner & 0xFFFFFF, outer & 0xFFFFFF),
            Colorways.way("midnight", "Midnight", 0x4A4A5E, 0xB79CFF),
            Colorways.way("snow", "Snow", 0xF0F0F8, 0xFFB0C8),
            Colorways.way("ginger", "Ginger", 0xE08A4A, 0xFFDCC0),
            Colorways.way("void", "Void", 0x7A5CC0, 0xD8C2FF)
        );
    }

    /**
     * A hat or ear design. inner/outer are ARGB colors; ears is null for hats. ways are the
     * colorways this design can be worn in.
     */
    public record Hat(String id, String label, Kind kind, int inner, int outer,
            EarShape ears, List<Colorways.Way> ways) {
        /**
         * Builds the default colorways from this design's own colors.
         */
        public Hat(String id, String label, Kind kind, int inner, int outer, EarShape ears) {
            this(id, label, kind, inner, outer, ears, Hats.coatsFor(inner, outer));
        }

        public Hat inWay(String wayId) {
            // A design without colorways is always worn as-is.
            if (ways.isEmpty()) return this;
            var way = Colorways.pick(ways, wayId);
            // The first colorway returns this design unchanged, keeping its original alpha.
            if (way.id().equals(ways.get(0).id())) return this;
            // Other colorways are forced opaque: inner 0x4A4A5E becomes 0xFF4A4A5E.
            return new Hat(id, label, kind, 0xFF000000 | (way.inner() & 0xFFFFFF),
                0xFF000000 | (way.outer() & 0xFFFFFF), ears, ways);
        }
    }

    /**
     * Insertion-ordered: built-in entries list in declaration order, then remote ears.
     */
    private static final Map<String, Hat> BY_ID = new LinkedHashMap<>();

    private static void hat(String id, String label, int inner, int outer) {
        BY_ID.put(id, new Hat(id, label, Kind.Hat, inner, outer, null));
    }

    private static void ears(String id, String label, int inner, int outer,
            float width, float height, float depth, float spread, float lean, String... art) {
        BY_ID.put(id, new Hat(id, label, Kind.Ears, inner, outer, new EarShape(
            width, height, depth, spread, lean, art)));
    }

    // ids of the remotely registered ears, so a re-registration replaces them
    private static final Set<String> REMOTE_IDS = ConcurrentHashMap.newKeySet();

    public static void registerRemoteEars(List<Hat> items) {
        // The previous remote ears are removed, or restored to their built-in design, before the
        // new list goes in.
        for (String id : REMOTE_IDS) {
            Hat builtIn = BUILT_IN.get(id);
            if (builtIn != null) BY_ID.put(id, builtIn);
            else BY_ID.remove(id);
        }
        REMOTE_IDS.clear();
        for (Hat item : items) {
            if (item.kind() != Kind.Ears) continue; // only ears are accepted remotely
            BY_ID.put(item.id(), item);
            REMOTE_IDS.add(item.id());
        }
    }

    /** remote ear ids, sorted */
    public static List<String> remoteIds() {
        // A copy, so sorting never reorders the live set and callers get a snapshot.
        List<String> out = new ArrayList<>(REMOTE_IDS);
        Collections.sort(out);
        return out;
    }

    // legacy ids resolve to a design with a colorway
    private static final Map<String, String> LEGACY = Map.of(
        "angel", "fox.snow",
        "void", "devil.void",
        "panda", "mouse.midnight"
    );

    static {
        // Negative values are ARGB with the alpha high bit set.
        hat("halo", "Halo", -6006, -2366);
        hat("crown", "Crown", -1525444, -3902);
        // Each art list must be 12 rows of 9 characters; otherwise EarShape throws during static
        // initialization and the class fails to load.
        ears("cat", "Cat Ears", -7697762, -24892, 0.17F, 0.23F, 0.05F, 0.13F, 12.0F, "    #    ", "   ###   ",
                "   #o#   ", "  ##o##  ", "  #ooo#  ", " ##ooo## ", " #ooooo# ", " #ooooo# ", "##ooooo##", "#ooooooo#",
                "#ooooooo#", "#########");
        ears("fox", "Fox Ears", -2065862, -9016, 0.16F, 0.29F, 0.05F, 0.14F, 16.0F, "    #    ", "    #    ",
                "   #o#   ", "   #o#   ", "   #o#   ", "  ##o##  ", "  #ooo#  ", "  #ooo#  ", " ##ooo## ", " #ooooo# ",
                "#ooooooo#", "#########");
        ears("wolf", "Wolf Ears", -6643534, -1512203, 0.18F, 0.27F, 0.05F, 0.15F, 18.0F, "   ##    ", "   ##    ",
                "  #oo#   ", "  #oo#   ", "  #oo#   ", " ##oo##  ", " #oooo#  ", " #oooo#  ", "##oooo## ", "#oooooo# ",
                "#ooooooo#", "#########");
        ears("bunny", "Bunny Ears", -726806, -22332, 0.13F, 0.48F, 0.045F, 0.1F, 7.0F, "   ###   ", "  #ooo#  ",
                "  #ooo#  ", "  #ooo#  ", "  #ooo#  ", "  #ooo#  ", "  #ooo#  ", "  #ooo#  ", "  #ooo#  ", "  #ooo#  ",
                " #ooooo# ", " ####### ");
        ears("bear", "Bear Ears", -6259104, -1521496, 0.23F, 0.2F, 0.06F, 0.19F, 4.0F, "         ", "         ",
                "         ", "  #####  ", " #ooooo# ", "#ooooooo#", "#ooooooo#", "#ooooooo#", "#ooooooo#", "#ooooooo#",
                " #ooooo# ", " ####### ");
        ears("mouse", "Mouse Ears", -5066044, -15658, 0.27F, 0.25F, 0.045F, 0.21F, 3.0F, "         ", "  #####  ",
                " #ooooo# ", "#ooooooo#", "#ooooooo#", "#ooooooo#", "#ooooooo#", "#ooooooo#", "#ooooooo#", " #ooooo# ",
                "  #####  ", "   ###   ");
        ears("deer", "Deer Ears", -4682144, -993104, 0.28F, 0.19F, 0.045F, 0.22F, 26.0F, "         ", "   ###   ",
                "  #ooo#  ", " #ooooo# ", " #ooooo# ", "#ooooooo#", "#ooooooo#", "#ooooooo#", " #ooooo# ", " #ooooo# ",
                "  #ooo#  ", "  #####  ");
        ears("devil", "Devil Horns", -3128234, -7726550, 0.15F, 0.32F, 0.06F, 0.14F, 26.0F, "     #   ", "    ##   ",
                "    #o   ", "   ##o   ", "   #oo   ", "   #oo   ", "  ##oo   ", "  #ooo   ", "  #ooo#  ", " ##ooo#  ",
                " #ooooo# ", " ####### ");
        ears("dragon", "Dragon Horns", -7702844, -2568971, 0.17F, 0.37F, 0.065F, 0.16F, 30.0F, "      #  ", "     ##  ",
                "     #o  ", "    ##o  ", "    #oo  ", "   ##oo  ", "   #ooo  ", "  ##ooo  ", "  #oooo  ", "  #oooo# ",
                " #ooooo# ", " ####### ");
    }

    // Built-in designs as authored, restored when a remote ear that shadowed one is dropped.
    private static final Map<String, Hat> BUILT_IN = Map.copyOf(BY_ID);

    public static Iterable<Hat> all() {
        return BY_ID.values();
    }

    /** the design of an id, ignoring its colorway. */
    public static Hat design(String id) {
        // Null or empty ids resolve to no design.
        if (id == null || id.isEmpty()) return null;
        // Legacy ids are rewritten first, so "angel" is looked up as "fox.snow" before designOf is
        // applied.
        return BY_ID.get(Colorways.designOf(LEGACY.getOrDefault(id, id)));
    }

    /** the design of an id in the id's colorway. */
    public static Hat get(String id) {
        Hat hat = design(id);
        if (hat == null) return null;
        // The colorway comes from the same rewritten id, so a legacy id gets its mapped colorway.
        return hat.inWay(Colorways.wayOf(LEGACY.getOrDefault(id, id)));
    }
}

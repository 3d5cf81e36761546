package dev.weldera.aurora.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry of movement-trail designs. Built-ins are fallbacks; the remote registry
 * ({@link #registerRemote}) takes precedence and supplies anything new.
 */
public final class Trails {

    private Trails() {}

    /** How a trail is drawn. Ribbon is the plain wave; the rest add their own figure along it. */
    public enum Style {
        Ribbon, Constellation, Sparks, Helix, Flame, Rungs, Halo, Prism, Bolt, Wings, Beads, Plume, Comet, Dash, Petals
    }

    /** Where on the wearer the trail comes from. Hands and wing tips give two strands. */
    public enum Origin { BODY, FEET, HEAD, HANDS, WINGS }

    /**
     * One design. {@code argb} keeps its alpha; {@code width} is 1..8 and {@code length} the number
     * of ticks of history drawn; {@code ways} empty = single look.
     */
    public record Trail(String id, String label, int argb, int width, int length, Style style,
                        List<Colorways.Way> ways, Origin origin) {

        /** This design recoloured in the chosen colorway (alpha of the base colour is kept). */
        public Trail inWay(String wayId) {
            if (ways.isEmpty()) return this;
            Colorways.Way w = Colorways.pick(ways, wayId);
            // Same rule as KillEffects: the way supplies only the RGB, so it never changes
            // transparency.
            return new Trail(id, label, (argb & 0xFF000000) | (w.inner() & 0xFFFFFF), width, length, style,
                    ways, origin);
        }
    }

    // The shared colorways the built-ins are offered in, after their own starter look.
    private static final Colorways.Way INK = Colorways.way("ink", "Ink", 6972544, 1710116);
    private static final Colorways.Way VOID = Colorways.way("void", "Void", 9133014, 2756672);
    private static final Colorways.Way GOLD = Colorways.way("gold", "Gold", 15252026, 16773296);
    private static final Colorways.Way ICE = Colorways.way("ice", "Ice", 9361663, 15268095);
    private static final Colorways.Way TOXIC = Colorways.way("toxic", "Toxic", 10288956, 15269808);
    private static final Colorways.Way MINT = Colorways.way("mint", "Mint", 4980648, 13631464);
    private static final Colorways.Way EMBER = Colorways.way("ember", "Ember", 16742972, 16769162);
    private static final Colorways.Way ROSE = Colorways.way("rose", "Rose", 16739996, 16765152);

    /** A built-in: its own look first (so a bare id wears it), then four shared ways. */
    private static Trail t(String id, String label, int argb, int width, int length, Style style, Origin origin,
                           Colorways.Way... more) {
        List<Colorways.Way> ways = new ArrayList<>();
        ways.add(Colorways.way(id, label, argb, 0));
        Collections.addAll(ways, more);
        return new Trail(id, label, argb, width, length, style, List.copyOf(ways), origin);
    }

    /** Immutable; all() hands it out directly when nothing is served. */
    private static final List<Trail> ALL = List.of(
        t("ribbon", "Ribbon", 0xFFB794F6, 3, 40, Style.Ribbon, Origin.BODY, ICE, GOLD, MINT, ROSE),
        t("starlight", "Starlight", 0xFFEDEFF7, 2, 60, Style.Constellation, Origin.BODY, VOID, GOLD, ICE, ROSE),
        t("sparks", "Sparks", 0xFFFFC857, 2, 30, Style.Sparks, Origin.FEET, EMBER, ICE, TOXIC, VOID),
        t("helix", "Helix", 0xFF6EE0FF, 2, 50, Style.Helix, Origin.BODY, ROSE, MINT, GOLD, INK),
        t("flame", "Flame", 0xFFFF7A2E, 4, 30, Style.Flame, Origin.FEET, VOID, TOXIC, ICE, ROSE),
        t("ladder", "Ladder", 0xFF9AE6B4, 2, 40, Style.Rungs, Origin.FEET, INK, GOLD, ICE, EMBER),
        t("halo", "Halo", 0xFFFFF3B0, 2, 40, Style.Halo, Origin.HEAD, VOID, ICE, MINT, ROSE),
        t("prism", "Prism", 0xFFB0F0FF, 3, 45, Style.Prism, Origin.BODY, EMBER, VOID, TOXIC, GOLD),
        t("bolt", "Bolt", 0xFFA0C8FF, 3, 35, Style.Bolt, Origin.BODY, GOLD, TOXIC, ROSE, VOID),
        t("wingbeat", "Wingbeat", 0xFFFFFFFF, 2, 40, Style.Wings, Origin.WINGS, INK, ROSE, GOLD, MINT),
        t("beads", "Beads", 0xFF7FE3D8, 3, 50, Style.Beads, Origin.HANDS, EMBER, ROSE, VOID, ICE),
        t("plume", "Plume", 0xC0C8CCD8, 5, 45, Style.Plume, Origin.FEET, INK, EMBER, TOXIC, VOID),
        t("comet", "Comet", 0xFFFFB347, 6, 35, Style.Comet, Origin.BODY, ICE, VOID, MINT, ROSE),
        t("dash", "Dash", 0xFFE0E0F0, 3, 40, Style.Dash, Origin.FEET, GOLD, TOXIC, EMBER, INK),
        t("petals", "Petals", 0xFFFF9EC4, 3, 60, Style.Petals, Origin.HEAD, MINT, GOLD, ICE, VOID)
    );

    /** Copy-on-write, so all() and design() can iterate while registerRemote swaps the contents. */
    private static final List<Trail> EXTRA = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Replace the served catalogue. */
    public static void registerRemote(List<Trail> items) {
        EXTRA.clear();
        EXTRA.addAll(items);
    }

    /** The served ids, sorted; a fresh list each call. */
    public static List<String> remoteIds() {
        List<String> out = new ArrayList<>();
        for (Trail t : EXTRA) out.add(t.id());
        Collections.sort(out);
        return out;
    }

    /** Complete list: a served design replaces the built-in with the same id. */
    public static List<Trail> all() {
        if (EXTRA.isEmpty()) return ALL;
        List<Trail> out = new ArrayList<>();
        for (Trail x : ALL) {
            boolean shadowed = false;
            for (Trail r : EXTRA) if (r.id().equals(x.id())) { shadowed = true; break; }
            if (!shadowed) out.add(x);
        }
        out.addAll(EXTRA);
        return out;
    }

    /** The bare design for a stored id (any colorway suffix is ignored), or null. */
    public static Trail design(String id) {
        if (id == null || id.isEmpty()) return null;
        String d = Colorways.designOf(id);
        for (Trail r : EXTRA) if (r.id().equals(d)) return r;
        for (Trail t : ALL) if (t.id().equals(d)) return t;
        return null;
    }

    /** The trail a stored id wears: the design in the id's colorway, or null for none/unknown. */
    public static Trail byId(String id) {
        Trail t = design(id);
        return t == null ? null : t.inWay(Colorways.wayOf(id));
    }
}

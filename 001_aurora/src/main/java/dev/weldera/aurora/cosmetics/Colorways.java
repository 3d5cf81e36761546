package dev.weldera.aurora.cosmetics;

import java.util.List;

/**
 * Colorway selection. The selected colourway is encoded in the stored item token as
 * {@code <designId>.<colorwayId>}.
 *
 * <p>A bare design id (no separator) means the design's DEFAULT colourway; {@link #designOf} strips
 * the suffix to get back the design id.
 */
public final class Colorways {
    /** Separator between the design id and the colourway id in a stored item token. */
    public static final char SEP = '.';

    private Colorways() {}

    /**
     * One colourway variant of a design.
     *
     * @param id     stable slug, e.g. {@code charcoal}.
     * @param label  human label shown on the colour picker, e.g. {@code Charcoal}.
     * @param inner  inner/primary palette colour.
     * @param outer  outer/secondary palette colour.
     */
    public record Way(String id, String label, int inner, int outer) {}

    /** Terse record-style factory so a static colourway table reads as data, not boilerplate. */
    public static Way way(String id, String label, int inner, int outer) {
        return new Way(id, label, inner, outer);
    }

    // ── token helpers ─────────────────────────────────────────

    /** The bare design id of a stored token — strips any {@code .<colorwayId>} suffix. A token that is
     *  already a bare id passes through unchanged; null or empty gives {@code ""}. */
    public static String designOf(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        int at = split(stored);
        // Splits at the first separator, e.g. "scarf.charcoal" gives "scarf". A design id
        // containing '.' or ':' would be cut there.
        return at < 0 ? stored : stored.substring(0, at);
    }

    /** The colourway id carried by a stored token, or {@code null} for a bare design id (which
     *  therefore wears the default variant). */
    public static String wayOf(String stored) {
        if (stored == null) return null;
        int at = split(stored);
        // "scarf.charcoal" gives "charcoal"; a trailing separator, as in "scarf.", gives "".
        return at < 0 ? null : stored.substring(at + 1);
    }

    /** Pack a design + colourway into a stored token. An empty design or an empty way table gives
     *  {@code ""}; a chosen way that is null or the default (first) is stored as a BARE id. */
    public static String store(String designId, String wayId, List<Way> ways) {
        if (designId == null || designId.isEmpty() || ways.isEmpty()) return "";
        // With ways [charcoal, red], ("scarf", "charcoal") gives "scarf" and ("scarf", "red")
        // gives "scarf.red". wayId is not checked against the table.
        return (wayId == null || wayId.equals(ways.get(0).id())) ? designId : designId + SEP + wayId;
    }

    /**
     * Resolve a way id against the design's table, falling back to the DEFAULT (first) way when the id
     * is null or unknown.
     */
    public static Way pick(List<Way> ways, String wayId) {
        if (wayId != null) {
            for (Way w : ways) if (w.id().equals(wayId)) return w;
        }
        // An empty table throws here, so every design needs at least one way.
        return ways.get(0);
    }

    /** Index of the separator in a token ({@code .}, or failing that {@code :}), or -1. */
    private static int split(String stored) {
        int at = stored.indexOf(SEP);
        // ':' is consulted only when no '.' exists, so "a:b.c" splits at the '.'.
        return at < 0 ? stored.indexOf(':') : at;
    }
}

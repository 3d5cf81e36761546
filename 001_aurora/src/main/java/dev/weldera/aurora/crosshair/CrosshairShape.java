package dev.weldera.aurora.crosshair;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed presets plus the default crosshair shape. Each preset is a 15x15 pixel grid
 * ({@code 1} = on, {@code 0} = off).
 */
public final class CrosshairShape {

    /** Grid dimension; centre cell is ({@code C}, {@code C}). */
    private static final int DIM = 15;
    /**
     * Centre index for DIM 15 is 7, so a stroke reaching 7 cells out touches the grid edge at
     * index 0 or 14.
     */
    private static final int C = DIM / 2; // 7

    /** Cell value for "on". */
    public static final int ON = 1;

    private CrosshairShape() {
    }

    /** A preset: a named fixed grid. Indexed {@code grid[y][x]}. */
    public record Preset(String name, int[][] grid) {}

    /** The preset gallery, in display order. First entry is the default (index 0). */
    public static List<Preset> presets() {
        List<Preset> out = new ArrayList<>();
        // Gap 0 starts strokes at the centre, so cells 0..7 out on each axis are lit and the four
        // arms meet at (7,7).
        out.add(new Preset("Cross", cross(0, 7, 1)));
        // Gap 2 and length 4 light cells 3..6 out, leaving the centre and the two cells around it
        // off.
        out.add(new Preset("Gap cross", cross(2, 4, 1)));
        // Thickness 3 spreads each stroke one cell to either side of its axis.
        out.add(new Preset("Thick cross", cross(2, 4, 3)));
        out.add(new Preset("Dot", dot()));
        out.add(new Preset("Cross dot", both(2, 4)));
        // Radius 5 and wall 1 light cells whose squared distance lies in 16..25.
        out.add(new Preset("Ring", ring(5, 1)));
        out.add(new Preset("Ring dot", ringDot()));
        out.add(new Preset("Square", box(4)));
        // Inner 3 and length 3 put the legs at distances 3, 4 and 5, with the bracket corner at 5.
        out.add(new Preset("Corners", corners(3, 3)));
        out.add(new Preset("Chevron", art(CHEVRON)));
        out.add(new Preset("Cross X", art(EX)));
        out.add(new Preset("Diamond", art(DIAMOND)));
        return out;
    }

    /** The default crosshair (preset 0). */
    public static int[][] shipped() {
        // Must build the same grid as preset 0. Each call returns a fresh array, so callers may
        // edit it.
        return cross(0, 7, 1);
    }

    // ---- generators -------------------------------------------------------------------------

    /**
     * Four strokes from inner cap ({@code gap}+1) to outer end ({@code gap}+{@code length}) along
     * each axis, {@code thickness} cells across. {@code gap == 0} joins at the centre.
     */
    private static int[][] cross(int gap, int length, int thickness) {
        int[][] g = blank();
        // Splits the thickness around the axis: 3 gives 1 and 1, while an even 2 gives 0 and 1, so
        // even widths lean toward the positive side.
        int before = (thickness - 1) / 2;
        int after = thickness / 2;
        // Only gap 0 lights the centre cell. Otherwise the first lit cell is gap+1 out, so the
        // centre and cells 1..gap stay off.
        int start = gap == 0 ? 0 : gap + 1;
        for (int d = start; d <= gap + length; d++) {
            for (int w = -before; w <= after; w++) {
                set(g, C - d, C + w);
                set(g, C + d, C + w);
                set(g, C + w, C - d);
                set(g, C + w, C + d);
            }
        }
        return g;
    }

    /** A single centre pixel. */
    private static int[][] dot() {
        int[][] g = blank();
        set(g, C, C);
        return g;
    }

    /** {@link #cross} plus a centre dot. */
    private static int[][] both(int gap, int length) {
        int[][] g = cross(gap, length, 1);
        set(g, C, C);
        return g;
    }

    /** A hollow circle of outer radius {@code radius} with a {@code wall}-cell wall. */
    private static int[][] ring(int radius, int wall) {
        int[][] g = blank();
        // Floored at 0 so a wall at least as thick as the radius gives a filled disc rather than a
        // negative inner bound.
        int inner = Math.max(0, radius - wall);
        int outerSq = radius * radius;
        int innerSq = inner * inner;
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                int d2 = x * x + y * y;
                // Both bounds are inclusive, so cells exactly on the inner or outer circle are
                // lit.
                if (d2 <= outerSq && d2 >= innerSq) {
                    set(g, C + x, C + y);
                }
            }
        }
        return g;
    }

    /** A ring plus a centre dot. */
    private static int[][] ringDot() {
        int[][] g = ring(5, 1);
        set(g, C, C);
        return g;
    }

    /** A hollow square half-extent {@code half}. */
    private static int[][] box(int half) {
        int[][] g = blank();
        for (int i = -half; i <= half; i++) {
            set(g, C + i, C - half);
            set(g, C + i, C + half);
            set(g, C - half, C + i);
            set(g, C + half, C + i);
        }
        return g;
    }

    /** Four L-brackets: each corner gets a horizontal then a vertical stroke {@code length} cells. */
    private static int[][] corners(int inner, int length) {
        int[][] g = blank();
        // The last cell of each leg. The two legs of a bracket share the cell (outer, outer).
        int outer = inner + length - 1;
        for (int i = 0; i < length; i++) {
            int d = inner + i;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    set(g, C + sx * d, C + sy * outer); // horizontal leg
                    set(g, C + sx * outer, C + sy * d); // vertical leg
                }
            }
        }
        return g;
    }

    // ---- symmetric pixel art (sampled up to DIM; extra rows/cols ignored) -------------------

    private static final String[] CHEVRON = {
            "...............", "...............", "...............", "...............", "...............",
            ".......#.......", "......#.#......", ".....#...#.....", "....#.....#....",
            "...............", "...............", "...............", "...............", "...............",
            "..............."};

    private static final String[] EX = {
            "...............", "...............", "...............", "....#.....#....", ".....#...#.....",
            "......#.#......", "...............", "...............", "...............",
            "......#.#......", ".....#...#.....", "....#.....#....", "...............", "...............",
            "..............."};

    private static final String[] DIAMOND = {
            "...............", "...............", "...............", "...............", ".......#.......",
            "......#.#......", ".....#...#.....", "....#.....#....", ".....#...#.....", "......#.#......",
            ".......#.......", "...............", "...............", "...............",
            "..............."};

    /** Renders small symmetric ASCII art into a DIM grid, anchored top-left. */
    private static int[][] art(String[] rows) {
        int[][] g = blank();
        for (int y = 0; y < Math.min(DIM, rows.length); y++) {
            String row = rows[y];
            for (int x = 0; x < Math.min(DIM, row.length()); x++) {
                // Any character other than '.' is on. Rows or strings shorter than DIM leave the
                // remaining cells off.
                if (row.charAt(x) != '.') {
                    g[y][x] = ON;
                }
            }
        }
        return g;
    }

    // ---- grid helpers -----------------------------------------------------------------------

    private static int[][] blank() {
        // A new int array is all 0, which means all off.
        return new int[DIM][DIM];
    }

    private static void set(int[][] g, int x, int y) {
        // Out-of-range writes are dropped silently, so the generators may overshoot the grid. The
        // y check comes first so g[y] is never read out of bounds.
        if (y < 0 || y >= g.length || x < 0 || x >= g[y].length) {
            return;
        }
        g[y][x] = ON;
    }
}

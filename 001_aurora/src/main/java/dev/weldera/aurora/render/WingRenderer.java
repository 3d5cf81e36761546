package dev.weldera.aurora.render;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.Wings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural world-space wings: each style is a cloud of glow-points built once
 * from parametric curves, or read off a painted grid, then posed every frame by
 * a flap-and-sweep rotation and drawn as camera-facing quads. When the wearer
 * dies the points scatter outward from the root and fade away.
 */
public final class WingRenderer {
    private WingRenderer() {}

    private static final net.minecraft.class_9799 BUFFER = new net.minecraft.class_9799(4096);
    private static final double MAX_DIST = 48.0;

    /**
     * One glow-point of a wing shape, in body-local units: {@code x} runs out
     * along the span from the root, {@code y} is height, {@code z} depth.
     * {@code glow} is a 0..1 brightness; {@code u} is the 0..1 position used for
     * the root→tip colour gradient; {@code seed} staggers the twinkle, the
     * ribbon ripple and the death scatter.
     */
    private record Speck(float x, float y, float z, float u, float glow, float size, float seed) {}

    /** A spanwise surface edge: height as a function of the span position {@code u} (0..1). */
    private interface Edge {
        float y(float u);
    }

    private static final java.util.Map<Wings.Style, Speck[]> SHAPES =
            new java.util.EnumMap<>(Wings.Style.class);

    /** Where each wing attaches on the body, in body-local units. */
    public static final float ROOT_X = 0.09F, ROOT_Y = 1.32F, ROOT_Z = 0.16F;

    private static Speck[] shapeOf(Wings.Style style) {
        // Each style is built once, on first use, and kept for the life of the class.
        return SHAPES.computeIfAbsent(style, WingRenderer::build);
    }

    /** wing id → glow-points built from its painted grid. */
    private static final java.util.Map<String, Speck[]> ART_SHAPES = new java.util.HashMap<>();
    /** wing id → per-speck painted colour (0 = the gradient). */
    private static final java.util.Map<String, int[]> ART_PAINT = new java.util.HashMap<>();

    /** The painted colour for one built speck of a wing; 0 when unpainted. */
    public static int paintOf(String id, int speck) {
        int[] p = ART_PAINT.get(id);
        // A missing id or an index past the array reads as unpainted. This also covers a painted
        // id whose grid built nothing and fell back to the style shape, which leaves an empty
        // paint array.
        return p == null || speck >= p.length ? 0 : p[speck];
    }

    /** The shape to draw for a wing; painted wings read straight off their grid. */
    private static Speck[] shapeOf(Wings.Wing wing) {
        String[] art = Wings.artOf(wing.id());
        if (art == null || art.length == 0) return shapeOf(wing.style());
        // The result is cached even when empty, so a grid with nothing to place is not rebuilt
        // every frame.
        Speck[] painted = ART_SHAPES.computeIfAbsent(wing.id(),
                k -> buildArt(k, art, Wings.paletteOf(k)));
        // A grid with no placeable pixels would print nothing; fall back to the style.
        return painted.length == 0 ? shapeOf(wing.style()) : painted;
    }

    /** The shape a worn set draws. */
    private static Speck[] shapeOf(Wings.Worn worn) { return shapeOf(worn.wing()); }

    private static int tipIndexOf(Wings.Worn worn) { return tipIndexOf(worn.wing()); }

    /** wing id → the fingertip index of its painted shape. */
    private static final java.util.Map<String, Integer> ART_TIPS = new java.util.HashMap<>();

    /** Width and height of one painted cell. */
    private static final float CELL_W = 0.10125F;
    private static final float CELL_H = 0.079166666F;

    /** The fingertip of a painted wing — the outermost reach of its ink. */
    private static int tipIndexOf(Wings.Wing wing) {
        Speck[] shape = shapeOf(wing);
        // Unpainted wings and empty shapes use the per-style tip cache instead.
        if (Wings.artOf(wing.id()) == null || shape.length == 0) return tipIndexOf(wing.style());
        Integer cached = ART_TIPS.get(wing.id());
        // The cached index is rechecked against the current length, because the shape may have
        // been rebuilt or may have fallen back since it was stored.
        if (cached != null && cached < shape.length) return cached;
        // The score is x − 0.6·y, so (1.5, 0) scores 1.5, but (1.4, −0.3) scores 1.58 and wins.
        int best = 0;
        for (int i = 1; i < shape.length; i++)
            if (score(shape[i]) > score(shape[best])) best = i;
        ART_TIPS.put(wing.id(), best);
        return best;
    }

    /**
     * The glow-point of one painted cell: x outward from the root, y centred on
     * the grid's height, a fixed depth; then the cell's width and height.
     */
    public static float[] artCell(int gx, int gy, int w, int h) {
        // Row 0 is the top. With h = 10, row 0 sits 4.5 cells up (about 0.356) and the last row
        // sits 4.5 cells down.
        return new float[] {
                (gx + 0.5F) * CELL_W,
                (h / 2F - gy - 0.5F) * CELL_H,
                0.05F,
                CELL_W, CELL_H};
    }

    /**
     * Build a painted wing's glow-points: one per non-blank grid cell. Hex digits
     * take their palette colour, 'o' cells are dim and a little smaller, and
     * every other mark glows at full strength in the gradient.
     */
    private static Speck[] buildArt(String id, String[] rows, int[] palette) {
        int h = rows.length;
        int w = 0;
        // Width is the longest row, and shorter rows are padded with blanks.
        for (String row : rows) w = Math.max(w, row.length());
        // This also covers a grid of zero rows; no paint array is stored in that case.
        if (w == 0) return new Speck[0];
        // About 0.063.
        float size = Math.max(CELL_W, CELL_H) * 0.62F;
        List<Speck> out = new ArrayList<>();
        List<Integer> paint = new ArrayList<>();
        for (int gy = 0; gy < h; gy++) {
            String row = rows[gy];
            for (int gx = 0; gx < w; gx++) {
                char c = gx < row.length() ? row.charAt(gx) : ' ';
                if (c == ' ') continue;
                float[] cell = artCell(gx, gy, w, h);
                // u is measured against the longest row. For the seed below, gx 2 and gy 1 give
                // (62 + 17) % 97 = 79, about 0.814.
                float u = (gx + 0.5F) / w;
                // Per-cell noise staggers the twinkle — same wing every time.
                float seed = (gx * 31 + gy * 17) % 97 / 97.0F;
                // Accepts 0–9 and a–f in either case. 'o' is not a hex digit, so it never takes a
                // palette colour.
                int idx = Character.digit(c, 16);
                boolean painted = idx >= 0 && palette != null && idx < palette.length;
                out.add(new Speck(cell[0], cell[1], cell[2], u,
                        c == 'o' ? 0.32F : painted ? 0.95F : 1.0F,
                        c == 'o' ? size * 0.9F : size, seed));
                // A palette entry of exactly 0 cannot be told apart from unpainted, so it draws
                // the gradient. Only the low 24 bits are used when drawing, so the entry's top
                // byte matters only in making the entry non-zero.
                paint.add(painted ? palette[idx] : 0);
            }
        }
        int[] pp = new int[paint.size()];
        for (int i = 0; i < pp.length; i++) pp[i] = paint.get(i);
        ART_PAINT.put(id, pp);
        return out.toArray(new Speck[0]);
    }

    private static Speck[] build(Wings.Style style) {
        List<Speck> out = new ArrayList<>();
        // The seed is fixed per style, so the same enum order gives the same shape every run.
        // Reordering the Style constants, or adding or removing a random draw anywhere in a case,
        // reshapes that style.
        Random r = new Random(style.ordinal() * 977L + 31);
        switch (style) {
            case Feathered -> {
                // Wide raked plumage: a big primary sweep, deep overlapping barbs,
                // bright fletching into the outer feather.
                float span = 1.62F;
                Edge crest = u -> 0.26F * (float) Math.sin(Math.PI * u * 0.72);
                Edge belly = u -> crest.y(u) - chord(u, 0.66F, 0.58F)
                        * (1 - 0.2F * Math.abs((float) Math.sin(u * 7 * Math.PI)));
                sheet(out, r, span, 44, 130, crest, belly, 0.060F);
                // strong overlapping primary barbs
                for (int f = 1; f <= 7; f++) {
                    // Dividing f by 7.5 keeps the last barb at u ≈ 0.93, short of the tip.
                    float u = f / 7.5F;
                    float a = crest.y(u), deep = chord(u, 0.66F, 0.58F);
                    for (int i = 0; i <= 9; i++) {
                        float t = i / 9.0F;
                        out.add(new Speck(span * u, a - deep * t,
                                0.055F + jitter(r, 0.012F), u, 0.55F,
                                0.045F, r.nextFloat()));
                    }
                }
            }
            case Membrane -> {
                // Bat-like leathery web under radiating skeletal ribs, with scalloped edges.
                float span = 1.78F;
                Edge top = u -> 0.3F * (float) Math.sin(Math.PI * u * 0.6) - 0.04F;
                Edge bot = u -> top.y(u) - chord(u, 0.92F, 0.5F)
                        * (1 - 0.24F * Math.abs((float) Math.sin(u * 4 * Math.PI)));
                sheet(out, r, span, 46, 150, top, bot, 0.055F);
                // radiating ribs from the wrist to the membrane edge
                float wu = 0.34F, wy = top.y(wu);
                for (int f = 1; f <= 4; f++) {
                    float u = wu + (1 - wu) * (f / 4.0F);
                    float ey = top.y(u) - chord(u, 0.92F, 0.5F);
                    for (int i = 0; i <= 14; i++) {
                        float t = i / 14.0F;
                        out.add(new Speck(span * (wu + (u - wu) * t), wy + (ey - wy) * t, 0.05F,
                                wu + (u - wu) * t, 1.0F, 0.052F - 0.012F * t, r.nextFloat()));
                    }
                }
            }
            case Flutter -> {
                // Two rounded leaf-like lobes, a bright outline around a soft fill,
                // for a fast moth-like flutter.
                float[][] blades = {
                        { 0.22F, 0.95F, 0.34F,  0.10F },   // upper, broadest lobe
                        { 0.18F, 0.62F, 0.26F, -0.38F },   // lower wisp
                };
                for (float[] g : blades) {
                    float root = g[0], len = g[1], width = g[2], drop = g[3];
                    // bright contour of the blade
                    for (int p = 0; p <= 34; p++) {
                        // Dividing p by 35 over 0..34 gives 35 evenly spaced points without
                        // repeating the closing one.
                        double a = (p / 35.0) * Math.PI * 2;
                        out.add(new Speck(root + len * 0.5F + (float) Math.cos(a) * len * 0.5F,
                                drop + (float) Math.sin(a) * width,
                                0.05F, Math.min(1, (root + len) / 1.4F), 1.0F, 0.05F, r.nextFloat()));
                    }
                    // dense soft fill so it reads as a leaf, not a ring
                    for (int p = 0; p < 40; p++) {
                        // Taking the square root of the radius draw spreads the fill evenly over
                        // the ellipse instead of bunching it at the centre.
                        double a = r.nextDouble() * Math.PI * 2, rr = Math.sqrt(r.nextDouble());
                        out.add(new Speck(root + len * 0.5F + (float) (Math.cos(a) * rr) * len * 0.5F,
                                drop + (float) (Math.sin(a) * rr) * width,
                                0.05F + jitter(r, 0.02F), Math.min(1, (root + len) / 1.4F), 0.3F,
                                0.045F, r.nextFloat()));
                    }
                }
            }
            case Ribbon -> {
                // Dense, dragon-fin/aurora curtain: parallel streams weaving in
                // depth, rippled as one living curtain when posed.
                int bands = 6;
                for (int b = 0; b < bands; b++) {
                    // Offsets run from −0.375 to +0.375 in steps of 0.15.
                    float off = (b - (bands - 1) / 2.0F) * 0.15F;
                    // Outer bands are dimmer: with 6 bands, the outermost pair get 0.45 and the
                    // innermost pair 0.89.
                    float amp = 1.0F - 0.55F * Math.abs(b - (bands - 1) / 2.0F) / ((bands - 1) / 2.0F);
                    for (int i = 0; i < 24; i++) {
                        float t = (i + 1) / 24.0F;
                        for (int h = -1; h <= 1; h++) {    // each stream is a bright 3-wide glow tube
                            out.add(new Speck(1.75F * t, off * (0.25F + t) - 0.28F * t * t + h * 0.045F,
                                    0.05F * t + jitter(r, 0.015F), t,
                                    amp * (h == 0 ? 1.0F : 0.5F), 0.058F - 0.018F * t, r.nextFloat()));
                        }
                    }
                }
            }
            case Plated -> {
                // Overlapping steel plates along a slow sweep: each plate a filled,
                // tapered leaf with a bright rim, shingled root to tip.
                int plates = 5;
                for (int p = 0; p < plates; p++) {
                    float u0 = 0.1F + p * 0.17F;
                    float len = 0.46F - p * 0.045F;
                    float drop = -0.1F - p * 0.16F;
                    float w = 0.30F - p * 0.035F;        // half-width of each plate
                    for (int i = 0; i <= 16; i++) {
                        float t = i / 16.0F;
                        float x = u0 + len * t;
                        float wob = w * (1 - 0.55F * t);            // tapers to the tip
                        for (int k = -3; k <= 3; k++) {             // 7 fill rows across the plate
                            float yy = k / 3.0F;
                            boolean rim = Math.abs(k) == 3;
                            out.add(new Speck(x, drop * t + yy * wob,
                                    0.05F + p * 0.012F, Math.min(1, x / 1.6F),
                                    rim ? 1.0F : 0.42F, rim ? 0.05F : 0.045F, r.nextFloat()));
                        }
                    }
                }
            }
            case Shards -> {
                // Scattered crystal fragments: short slivers fanning wide and high.
                int count = 11;
                for (int s = 0; s < count; s++) {
                    float t = s / (float) (count - 1);
                    float cx = 0.30F + t * 1.30F, cy = 0.42F * (float) Math.sin(Math.PI * t) - 0.30F * t;
                    float len = 0.20F - 0.11F * t, ang = 0.5F + t * 1.7F;
                    for (int i = 0; i <= 9; i++) {
                        float u = i / 9.0F;
                        float d = (u - 0.5F) * len * 2;
                        out.add(new Speck(cx + d * (float) Math.cos(ang), cy + d * (float) Math.sin(ang),
                                0.05F + jitter(r, 0.03F), t, 1.0F, 0.055F - 0.018F * t, r.nextFloat()));
                    }
                }
            }
            case Scythe -> {
                // One long swept scythe-blade: a deep crescent with a hooked tip,
                // its width peaking near the belly and pinching to nothing at both ends.
                int n = 30;
                for (int i = 0; i <= n; i++) {
                    float t = i / (float) n;
                    float cx = 0.12F + 1.62F * t;                       // span out
                    float cy = 0.34F * (float) Math.sin(Math.PI * t * 0.85F) - 0.95F * t * t;
                    // the hook: the last stretch curls down and back toward the body
                    if (t > 0.80F) {
                        // hk runs 0..1 over the last fifth of the blade. At the tip, the blade is
                        // pulled back 0.30 and down 0.34.
                        float hk = (t - 0.80F) / 0.20F;
                        cx -= 0.30F * hk * hk;
                        cy -= 0.34F * hk;
                    }
                    // thickness: widest a third of the way out, tapering to both ends
                    float w = 0.24F * (float) Math.sin(Math.PI * (float) Math.pow(t, 0.7F));
                    for (int h = 0; h <= 4; h++) {
                        float v = h / 4.0F;                             // across the blade
                        out.add(new Speck(cx, cy - w * v,
                                0.05F, t, h == 0 ? 1.0F : 0.34F + 0.20F * (1 - v),
                                h == 0 ? 0.06F : 0.048F, r.nextFloat()));
                    }
                }
            }
            case Orbital -> {
                // Interlocking celestial rings: concentric arcs sweeping out and
                // slightly aside, bright rims with faint connecting spokes.
                float[][] rings = { { 0.62F, 0.55F, 0.02F }, { 0.95F, 0.40F, -0.16F }, { 1.28F, 0.30F, 0.10F } };
                for (int ri = 0; ri < rings.length; ri++) {
                    float cx = rings[ri][0], rad = rings[ri][1], tilt = rings[ri][2];
                    int n = 30 - ri * 4;
                    for (int i = 0; i < n; i++) {
                        double a = (i / (double) n) * Math.PI * 2;
                        out.add(new Speck(cx + (float) Math.cos(a) * rad,
                                tilt + (float) Math.sin(a) * rad * 0.62F,
                                0.05F + (float) Math.sin(a) * 0.06F, Math.min(1, cx / 1.5F),
                                ri == 0 ? 1.0F : 0.8F - ri * 0.12F, 0.052F - ri * 0.006F, r.nextFloat()));
                    }
                    // a few spokes from the ring centre out to the rim
                    for (int s = 0; s < 4; s++) {
                        // Adding ri turns each ring's spokes by ri radians, so the spokes of
                        // different rings do not line up.
                        double a = (s / 4.0) * Math.PI * 2 + ri;
                        for (int i = 1; i <= 4; i++) {
                            float u = i / 4.0F;
                            out.add(new Speck(cx + (float) Math.cos(a) * rad * u,
                                    tilt + (float) Math.sin(a) * rad * u * 0.62F,
                                    0.05F, Math.min(1, cx / 1.5F), 0.34F, 0.042F, r.nextFloat()));
                        }
                    }
                }
            }
            case Quill -> {
                // Wispy arrow-feathers: long slender flights fanned high and wide,
                // bright at the root and fading toward the tips.
                int quills = 9;
                for (int q = 0; q < quills; q++) {
                    float spread = (q / (float) (quills - 1));          // 0..1 across the fan
                    float ang = -0.30F + spread * 1.15F;
                    float len = 1.75F - 0.55F * Math.abs(spread - 0.35F) * 2;
                    int n = 22;
                    for (int i = 1; i <= n; i++) {
                        float t = i / (float) n;
                        float curve = 0.20F * t * t * (0.4F + spread);   // gentle per-quill sway
                        float cx = 0.10F + len * t * (float) Math.cos(ang);
                        float cy = -len * t * (float) Math.sin(ang) - curve;
                        out.add(new Speck(cx, cy, 0.05F + jitter(r, 0.02F),
                                Math.min(1, (len * t) / 1.7F), 1.0F - 0.45F * t, 0.055F - 0.020F * t,
                                r.nextFloat()));
                    }
                }
            }
            case Lattice -> {
                // Stained-glass / crystal cell mesh: rhombic cells outlined and faintly
                // filled, packed root to tip — segmented armour, nothing like a feather.
                float[][] cells = {
                        { 0.18F, -0.10F, 0.52F }, { 0.62F,  0.14F, 0.44F }, { 0.66F, -0.46F, 0.38F },
                        { 1.06F, -0.06F, 0.34F }, { 1.12F, -0.60F, 0.26F }, { 1.44F, -0.30F, 0.22F },
                };
                for (float[] c : cells) {
                    float cx = c[0], cy = c[1], s = c[2];
                    // rhombus outline
                    float[][] pts = { { cx, cy + s }, { cx + s * 0.62F, cy }, { cx, cy - s }, { cx - s * 0.62F, cy } };
                    for (int e = 0; e < 4; e++) {
                        float[] a = pts[e], b = pts[(e + 1) % 4];
                        for (int i = 0; i <= 7; i++) {
                            float t = i / 7.0F;
                            out.add(new Speck(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                                    0.05F, Math.min(1, cx / 1.6F), 1.0F, 0.05F, r.nextFloat()));
                        }
                    }
                    // faint line from the root toward the cell centre
                    for (int i = 1; i <= 5; i++) {
                        float t = i / 6.0F;
                        out.add(new Speck(cx * t, cy * t, 0.05F, Math.min(1, cx / 1.6F), 0.30F, 0.042F, r.nextFloat()));
                    }
                }
            }
            case Bone -> {
                // Bony pterodactyl skeleton: long spread fingers radiating from a
                // solid wrist, each a bright spine tapering toward its tip.
                float span = 1.72F, wx = span * 0.36F, wy = -0.02F;
                // The arm bone from the root out to the wrist.
                for (int i = 0; i <= 16; i++) {
                    float t = i / 16.0F;
                    out.add(new Speck(wx * t, wy * t, 0.05F, t * 0.36F, 1.0F, 0.055F, r.nextFloat()));
                }
                // Wing fingers fanned outward, angled up and down a touch, tapering
                // slightly toward the tip.
                float[] fan = { -0.06F, 0.24F, 0.54F, 0.86F };
                for (int f = 0; f < fan.length; f++) {
                    float len = 1.10F - f * 0.13F;
                    int n = 15;
                    for (int i = 1; i <= n; i++) {
                        float t = i / (float) n;
                        float bend = 0.16F * t * t;       // slight bow
                        out.add(new Speck(wx + len * t * (float) Math.cos(fan[f]),
                                wy - len * t * (float) Math.sin(fan[f]) - bend, 0.05F,
                                Math.min(1, (wx + len * t) / 1.7F), 1.0F, 0.052F - 0.014F * t, r.nextFloat()));
                    }
                    // a heavy joint point at the wrist, added once per finger
                    out.add(new Speck(wx, wy, 0.05F, 0.36F, 1.0F, 0.075F, r.nextFloat()));
                }
            }
            case Pyre -> {
                // Rising tongues of flame: tall narrow tongues springing from a wide
                // spread at the root, curling outward as they rise and fading,
                // tapering to a point — a burst of fire, unlike any leaf.
                int licks = 7;
                for (int l = 0; l < licks; l++) {
                    float spread = (l / (float) (licks - 1));
                    float h0 = 0.12F + spread * 1.15F, h1 = 0.85F - 0.42F * Math.abs(spread - 0.30F) * 2;
                    float tilt = (0.5F + spread) * 0.55F;            // fan outward
                    int n = 16;
                    for (int i = 1; i <= n; i++) {
                        float t = i / (float) n;                     // 0 base -> 1 tip
                        float rise = h1 * t;                         // up
                        float lean = tilt * t * t;                   // curl out
                        out.add(new Speck(h0 + lean, -0.35F + rise, 0.05F + jitter(r, 0.03F),
                                spread, 1.0F - 0.55F * t, 0.062F - 0.030F * t, r.nextFloat()));
                    }
                }
            }
            case Insect -> {
                // Tight fan of stiff, narrow paddle wings of falling length, like a
                // moth's hindwings. High-frequency rigid flutter (set in rateOf).
                float[][] b = { { 0.18F, 1.55F, 0.20F, 0.14F }, { 0.16F, 1.28F, 0.16F, -0.06F },
                        { 0.14F, 1.05F, 0.13F, 0.28F }, { 0.12F, 0.86F, 0.11F, -0.22F } };
                for (float[] blade : b) {
                    float h0 = blade[0], l = blade[1], width = blade[2], lift = blade[3];
                    int n = 26;
                    for (int i = 0; i <= n; i++) {
                        float t = i / (float) n;
                        float cx = h0 + l * t;
                        // The width peaks where t^0.62 = 0.5, at about t ≈ 0.33.
                        float blend = width * (float) Math.sin(Math.PI * (float) Math.pow(t, 0.62F)); // widest mid-wing
                        float cy = lift * (1 - 0.35F * t);
                        // the blade outline: top and bottom edges, plus a midrib
                        for (int s = -1; s <= 1; s += 2) {
                            out.add(new Speck(cx, cy + s * blend, 0.05F, Math.min(1, cx / 1.7F),
                                    1.0F, 0.045F, r.nextFloat()));
                        }
                        out.add(new Speck(cx, cy, 0.05F, Math.min(1, cx / 1.7F), 0.30F, 0.040F, r.nextFloat()));
                    }
                }
            }
            // A style handled by neither switch gets an empty shape.
            default -> buildExtra(out, r, style);
        }
        return balance(out);
    }

    /**
     * Level a shape about a fixed height band: a shape whose mean height falls
     * outside the band is shifted to the band's nearer edge, while shapes inside
     * it keep their own height, so tall or low silhouettes keep their character.
     */
    private static Speck[] balance(List<Speck> specks) {
        // An empty build stays an empty array, so the mean below never divides by zero.
        if (specks.isEmpty()) return new Speck[0];
        double mean = 0;
        for (Speck s : specks) mean += s.y();
        mean /= specks.size();
        // The band is −0.40..−0.02. A mean of 0.10 shifts every speck down by 0.12; a mean of
        // −0.55 shifts every speck up by 0.15.
        double high = -0.02, low = -0.40, shift = 0;
        if (mean > high) shift = high - mean;
        else if (mean < low) shift = low - mean;
        // Shapes already inside the band keep their specks unchanged.
        if (shift == 0) return specks.toArray(new Speck[0]);
        Speck[] out = new Speck[specks.size()];
        for (int i = 0; i < out.length; i++) {
            Speck s = specks.get(i);
            out[i] = new Speck(s.x(), (float) (s.y() + shift), s.z(), s.u(), s.glow(),
                    s.size(), s.seed());
        }
        return out;
    }

    /** The remaining styles. */
    private static void buildExtra(List<Speck> out, Random r, Wings.Style style) {
        switch (style) {
            case Prism -> {
                // Crystalline gem wings: a membrane stepped into hard facets along the span.
                float span = 1.48F;
                int facets = 6;
                // Both edges sample u snapped up to the next facet, which gives flat steps.
                Edge top = u -> 0.28F * (float) Math.sin(Math.PI * quant(u, facets) * 0.80);
                Edge bot = u -> top.y(u) - chord(quant(u, facets), 0.62F, 0.62F);
                sheet(out, r, span, 46, 140, top, bot, 0.055F);
                // faceted ribs at each gem break, bright like struck crystal
                for (int f = 1; f < facets; f++) {
                    float u = f / (float) facets, a = top.y(u), b = bot.y(u);
                    for (int i = 0; i <= 12; i++) {
                        float t = i / 12.0F;
                        out.add(new Speck(span * u, a + (b - a) * t, 0.062F, u, 1.0F, 0.048F, r.nextFloat()));
                    }
                }
            }
            case Tide -> {
                // Long flowing sea-wings: waving membrane curtained with drifting seaweed strands.
                float span = 1.55F;
                Edge crest = u -> 0.24F * (float) Math.sin(Math.PI * u * 0.70) + 0.035F * (float) Math.sin(u * 5.5F);
                Edge belly = u -> 0.24F * (float) Math.sin(Math.PI * u * 0.70)
                        - chord(u, 0.70F, 0.60F) * (1 - 0.22F * (float) Math.sin(u * 3 * Math.PI));
                sheet(out, r, span, 46, 150, crest, belly, 0.058F);
                // drifting strands streaming across the membrane, each a little out of phase
                for (int c = 1; c <= 4; c++) {
                    float depth = c / 5.0F;
                    for (int i = 2; i <= 34; i++) {
                        float u = i / 34.0F;
                        float top = 0.24F * (float) Math.sin(Math.PI * u * 0.70);
                        float deep = chord(u, 0.70F, 0.60F);
                        out.add(new Speck(span * u,
                                top - deep * depth + 0.020F * (float) Math.sin(u * 7.0F + c),
                                0.050F + jitter(r, 0.014F), u, 0.50F, 0.042F, r.nextFloat()));
                    }
                }
            }
            case Circuit -> {
                // Cybernetic trace-wings: a membrane stepped along the span, crossed
                // by angular streaks like circuit traces.
                float span = 1.50F, z = 0.075F;
                // floor(u·4)/4 steps the edges down by 0.0125 for each quarter of the span.
                sheet(out, r, span, 42, 120, u -> 0.24F - 0.05F * (float) Math.floor(u * 4) / 4,
                        u -> (0.24F - 0.05F * (float) Math.floor(u * 4) / 4) - chord(u, 0.60F, 0.70F), 0.055F);
                // traces: per lane, a kink travelling from the root out toward the tip, so every lane reads
                for (int lane = 0; lane < 4; lane++) {
                    float y0 = 0.16F - lane * 0.075F, kink = 0.30F + lane * 0.15F, y1 = y0 - 0.09F;
                    // The cap makes the last lane (kink 0.75) end at 0.94 instead of 1.01.
                    float end = Math.min(0.94F, kink + 0.26F);
                    // horizontal run out to the kink (root side)
                    for (int i = 0; i <= 16; i++) {
                        float u = kink * (i / 16.0F);
                        out.add(new Speck(span * u, y0, z, u, 1.0F, 0.042F, r.nextFloat()));
                    }
                    // angular riser between layers
                    for (int i = 0; i <= 6; i++) {
                        float u = kink, tt = i / 6.0F;
                        out.add(new Speck(span * u, y0 + (y1 - y0) * tt, z, u, 1.0F, 0.042F, r.nextFloat()));
                    }
                    // run on out toward the tip
                    for (int i = 0; i <= 16; i++) {
                        float u = kink + (end - kink) * (i / 16.0F);
                        out.add(new Speck(span * u, y1, z, u, 1.0F, 0.042F, r.nextFloat()));
                    }
                    // node pads at the kink and the trace's end
                    out.add(new Speck(span * kink, y1, z, kink, 1.0F, 0.085F, r.nextFloat()));
                    out.add(new Speck(span * end, y1, z, end, 1.0F, 0.095F, r.nextFloat()));
                }
            }
            default -> {}
        }
    }

    private static float quant(float u, int steps) {
        // With 6 steps, u 0.4 gives ceil 2.4 = 3, which is 0.5. A u of 0 stays 0.
        return Math.min(1, (float) Math.ceil(u * steps) / steps);
    }

    private static float chord(float u, float scale, float exp) {
        // The chord is zero at u = 0 and u = 1 and widest where u^exp = 0.5; exp 0.58 peaks near u
        // ≈ 0.30.
        return scale * (float) Math.sin(Math.PI * Math.pow(u, exp));
    }

    /** Stipple a membrane between two spanwise edges, with a bright rim along both. */
    private static void sheet(List<Speck> out, Random r, float span, int rim, int fill,
                              Edge lead, Edge trail, float size) {
        // The loop starts at 1, so the rims place no speck at the root (u = 0).
        for (int i = 1; i <= rim; i++) {
            float u = i / (float) rim;
            out.add(new Speck(span * u, lead.y(u), 0.05F, u, 1.0F, size, r.nextFloat()));
            out.add(new Speck(span * u, trail.y(u), 0.05F, u, 0.9F, size * 0.9F, r.nextFloat()));
        }
        for (int i = 0; i < fill; i++) {
            // Taking the square root of a uniform draw makes fill density grow linearly with u,
            // thinning toward the root. t spreads the fill evenly between the two edges.
            float u = (float) Math.sqrt(r.nextFloat()), t = r.nextFloat();
            out.add(new Speck(span * u, lead.y(u) + (trail.y(u) - lead.y(u)) * t,
                    0.05F + jitter(r, 0.018F), u, 0.30F, size * 0.85F, r.nextFloat()));
        }
    }

    private static float jitter(Random r, float s) { return (r.nextFloat() - .5F) * 2 * s; }

    public static void onWorldRender(WorldRenderContext ctx) {
        var mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_638 world = mc.field_1687;
        if (world == null || mc.field_1773 == null) return;

        var cam = mc.field_1773.method_19418();
        var camPos = cam.method_71156();
        Quaternionf camRot = cam.method_23767();
        // Camera right and up vectors, so each quad faces the camera.
        Vector3f right = camRot.transform(new Vector3f(1, 0, 0));
        Vector3f up = camRot.transform(new Vector3f(0, 1, 0));
        float tickDelta = mc.method_61966().method_60637(false);
        // Seconds from ticks at 20 per second, including the partial tick.
        float now = (world.method_75260() + tickDelta) / 20.0F;

        var consumers = net.minecraft.class_4597.method_22991(BUFFER);
        class_4588 lineBuffer = consumers.method_73477(class_12249.method_76023());
        Matrix4f mat = ctx.matrices().method_23760().method_23761();
        boolean any = false;
        java.util.Set<UUID> live = new java.util.HashSet<>();
        for (net.minecraft.class_742 player : world.method_18456()) {
            if (player.method_7325() || player.method_5767()) continue;
            if (player == mc.field_1724 && mc.field_1690.method_31044().method_31034()) continue;
            Wings.Worn wing = Wings.resolve(Cosmetics.wingsFor(player.method_5667()));
            if (wing == null) continue;
            // Distance cull off the player's own position.
            net.minecraft.class_243 wingAt = player.method_30950(tickDelta);
            // Comparing against MAX_DIST squared avoids a square root per player.
            if (wingAt.method_1025(camPos) > MAX_DIST * MAX_DIST) continue;
            drawPair(lineBuffer, mat, player, wing, tickDelta, now, camPos, right, up);
            live.add(player.method_5667());
            any = true;
        }
        // Trackers survive only for players drawn this frame. A player culled by distance
        // therefore restarts with a fresh clock when back in range.
        BEATS.keySet().retainAll(live); // drop trackers for players who left or vanished
        // The buffer is flushed only when at least one player was drawn.
        if (any) consumers.method_22993();
    }

    /** The per-frame flap and sweep every speck is posed by, plus the ribbon ripple clock. */
    private record Pose(float cf, float sf, float cs, float ss, boolean ribbon, float time) {}

    /** Each style's natural flap rate — a fluttering moth beats far quicker than a heavy crest. */
    private static float rateOf(Wings.Style style) {
        // The switch expression has no default, so a new Style constant will not compile until it
        // gets a rate here.
        return switch (style) {
            case Feathered -> 2.2F;
            case Membrane -> 1.7F;
            case Flutter -> 9.0F;   // the rapid, moth-like hummer
            case Ribbon -> 0.9F;    // lazy flowing curtain
            case Plated -> 1.3F;    // slow deliberate plate sweep
            case Shards -> 0.7F;
            case Scythe -> 1.5F;
            case Orbital -> 0.5F;
            case Quill -> 2.6F;
            case Lattice -> 1.1F;
            case Bone -> 1.4F;
            case Pyre -> 3.4F;      // fast, licking flame
            case Insect -> 11.0F;   // ultra-fast rigid shiver
            case Prism -> 1.0F;     // gentle jewel held to the light
            case Tide -> 2.6F;      // swift sea drift
            case Circuit -> 0.8F;   // tense hologram hum
        };
    }

    /**
     * The pose for one moment: the wing opens to its spread and swings by the
     * beat, harder with more drive; gliding holds a fixed, tucked pose.
     */
    private static Pose poseOf(Wings.Worn wing, float time, float beat, float drive, boolean gliding) {
        float open = (float) Math.toRadians(wing.spread());
        // spread is in degrees. The beat swings ±0.1 rad at rest and ±0.38 rad at full drive
        // (about ±22°). When the gliding flag is set, spread and beat are both ignored.
        float flap = gliding ? -0.14F : open + beat * (0.1F + 0.28F * drive);
        float sweep = gliding ? 0.1F : 0.26F + 0.06F * drive;
        return new Pose((float) Math.cos(flap), (float) Math.sin(flap), (float) Math.cos(sweep),
                (float) Math.sin(sweep), wing.style() == Wings.Style.Ribbon, time);
    }

    /** The remembered stroke for one player, so the wings carry between frames. */
    private static final class Beat {
        /**
         * phase is in radians within 0..2π, drive eases within 0..1, and lastNs 0 means the clock
         * has never been advanced.
         */
        float phase, drive;
        long lastNs;
    }

    /** What a preview adapter paints per wing speck, across graphics stacks. */
    public interface PreviewSink {
        void speck(float x, float y, float size, int argb);
    }

    /** Per-player stroke clocks, dropped for players no longer drawn. */
    private static final java.util.Map<UUID, Beat> BEATS = new java.util.HashMap<>();

    /** Advance the stroke clock: flap rate speeds with movement, and the wings carry, not snap. */
    private static Beat advance(UUID id, float rate, float target) {
        Beat b = BEATS.computeIfAbsent(id, k -> new Beat());
        long now = System.nanoTime();
        // A new tracker has lastNs 0, so its first call advances nothing. Later gaps are capped at
        // 0.1 s, so a stall, or a player coming back into range, cannot jump the phase.
        float dt = b.lastNs == 0 ? 0 : Math.max(0, Math.min(0.1F, (now - b.lastNs) / 1e9F));
        b.lastNs = now;
        // drive eases toward the movement target
        b.drive += (target - b.drive) * Math.min(1, dt * 5.0F);
        // Wrapping at 2π keeps the phase small, so float precision holds over long sessions. A
        // still player still beats at 60% of the style rate: Feathered 2.2 × 0.6 = 1.32 rad/s,
        // rising to 1.6 × the rate at full drive.
        b.phase = (b.phase + rate * (0.6F + b.drive) * dt) % (float) (Math.PI * 2);
        return b;
    }

    private static void pose(Pose p, Speck s, float[] out) {
        float x = s.x(), y = s.y(), z = s.z();
        // The ripple is added before the rotations, so it flaps and sweeps along with the wing.
        if (p.ribbon()) {
            // the curtain ripples along its span
            y += 0.13F * (float) Math.sin(s.u() * 4.2F - p.time() * 2.4F + s.seed() * 0.6F);
            z += 0.09F * (float) Math.cos(s.u() * 3.1F - p.time() * 1.9F);
        }
        // flap (rotation in the x–y plane), then sweep back (rotation in the x–z plane)
        float xr = x * p.cf() - y * p.sf();
        float yr = x * p.sf() + y * p.cf();
        float zr = z;
        out[1] = yr;
        out[0] = xr * p.cs() - zr * p.ss();
        out[2] = xr * p.ss() + zr * p.cs();
    }

    private static int alphaOf(Speck s, int inner, float time) {
        // Twinkle ranges over 0.72..1.0, and seed × 39 spreads neighbouring specks far apart in
        // phase.
        float twinkle = 0.72F + 0.28F * (float) Math.sin(time * 3.4F + s.seed() * 39F);
        // Alpha comes from the top byte of inner scaled by factors of at most 1, so it never
        // exceeds 255 and fits back into a top byte. An inner colour with alpha 0 draws nothing.
        return Math.round(((inner >>> 24) & 0xFF) * s.glow() * twinkle);
    }

    private static void drawPair(class_4588 consumer, Matrix4f mat,
                                 net.minecraft.class_742 player, Wings.Worn wing, float tickDelta, float now,
                                 net.minecraft.class_243 camPos, Vector3f right, Vector3f up) {
        Matrix4f bodyMat = PlayerSpace.matrix(player, tickDelta);
        net.minecraft.class_243 anchor = player.method_30950(tickDelta);
        Speck[] shape = shapeOf(wing);
        double speed = Math.sqrt(sq(player.method_23317() - player.field_6014)
                + sq(player.method_23321() - player.field_5969)) * 20.0;
        // The movement target saturates at a speed of 6 after the ×20 scale; anything faster
        // drives no harder.
        Beat beat = advance(player.method_5667(), rateOf(wing.style()), (float) Math.min(1.0, speed / 6.0));
        Pose pose = poseOf(wing, now, (float) Math.sin(beat.phase), beat.drive, player.method_6128());
        boolean crouched = player.method_18276();
        float[] ep = Emotes.activePose(player);

        // Progress runs 0..1 over DEATH_TICKS and includes the partial tick; a counter of 11 gives
        // 0.5. At 1 nothing is drawn, but the stroke clock above has already advanced.
        float progress = player.field_6213 > 0 ? Math.min(1, (player.field_6213 + tickDelta) / DEATH_TICKS) : 0;
        if (progress >= 1) return;

        float[] spec = new float[3];
        for (int side : new int[] {-1, 1}) {
            // The root is only needed while scattering. It is computed once per side and left null
            // otherwise, and scatter is only called when progress > 0.
            net.minecraft.class_243 base = progress > 0
                    ? PlayerSpace.fromBody(bodyMat, anchor, crouched, ep, side * ROOT_X, ROOT_Y, ROOT_Z) : null;
            for (int i = 0; i < shape.length; i++) {
                Speck g = shape[i];
                int alpha = alphaOf(g, wing.inner(), now);
                // The fade goes by (1 − progress)², so at the half-way point a speck shows a
                // quarter of its alpha.
                if (progress > 0) alpha = Math.round(alpha * (1 - progress) * (1 - progress));
                // Near-invisible specks are dropped before posing, which saves both the transform
                // and the quad.
                if (alpha <= 4) continue;
                pose(pose, g, spec);
                net.minecraft.class_243 w = PlayerSpace.fromBody(bodyMat, anchor, crouched, ep,
                        side * (ROOT_X + spec[0]), ROOT_Y + spec[1], ROOT_Z + spec[2]);
                if (progress > 0) w = scatter(w, base, g.seed(), progress);
                // painted wings show their colours as-is; unpainted keep the inner-to-outer gradient
                int paint = paintOf(wing.id(), i);
                int rgb = paint != 0 ? paint & 0xFFFFFF : mix(wing.inner(), wing.outer(), g.u());
                // Positions are made camera-relative in double before the float cast, so quads
                // keep their precision far from the world origin.
                Billboard.quad(consumer, mat, (float) (w.field_1352 - camPos.field_1352),
                        (float) (w.field_1351 - camPos.field_1351),
                        (float) (w.field_1350 - camPos.field_1350),
                        right, up, g.size(), (rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF, alpha);
            }
        }
    }

    /** Index of the fingertip speck for a style: the best-scoring point of its shape. */
    private static final java.util.Map<Wings.Style, Integer> TIPS =
            new java.util.EnumMap<>(Wings.Style.class);

    private static int tipIndexOf(Wings.Style style) {
        return TIPS.computeIfAbsent(style, s -> {
            Speck[] shape = shapeOf(s);
            int best = 0;
            for (int i = 1; i < shape.length; i++) if (score(shape[i]) > score(shape[best])) best = i;
            return best;
        });
    }

    /** Prefer the most-distal point, leaning toward lower ones so a hooked or drooping tip wins. */
    private static float score(Speck g) { return g.x() - 0.6F * g.y(); }

    /**
     * The world-space fingertip of a worn wing (side -1 left, 1 right) at the
     * given tick fraction, tracking the flap, or {@code null} when the player
     * wears none or there is no world.
     */
    public static net.minecraft.class_243 tip(net.minecraft.class_742 player, int side, float tickDelta) {
        Wings.Worn wing = Wings.resolve(Cosmetics.wingsFor(player.method_5667()));
        if (wing == null) return null;
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return null;
        // tip reads the stroke without advancing it. A player with no tracker yet is posed at beat
        // 0 and drive 0.
        Beat beat = BEATS.get(player.method_5667());
        float now = (mc.field_1687.method_75260() + tickDelta) / 20.0F;
        Pose pose = poseOf(wing, now, beat == null ? 0 : (float) Math.sin(beat.phase),
                beat == null ? 0 : beat.drive, player.method_6128());
        float[] spec = new float[3];
        pose(pose, shapeOf(wing)[tipIndexOf(wing)], spec);
        return PlayerSpace.fromBody(PlayerSpace.matrix(player, tickDelta), player.method_30950(tickDelta),
                player.method_18276(), Emotes.activePose(player), side * (ROOT_X + spec[0]),
                ROOT_Y + spec[1], ROOT_Z + spec[2]);
    }

    /** wing id → preview fit: half-width, half-height and mid height, measured over a run of poses. */
    private static final java.util.Map<String, float[]> FITS = new java.util.HashMap<>();
    /** Most specks drawn into the model preview. */
    private static final int MODEL_SPECKS = 260;
    /** Most specks drawn into the inventory/preview card. */
    private static final int PREVIEW_SPECKS = 70;
    /** Ticks for the wing to fully dissolve after the wearer dies (~1.1 s). */
    private static final float DEATH_TICKS = 22.0F;

    /**
     * The painted caches are cleared together so shape and paint indices stay in step. SHAPES is
     * left as is; its contents depend only on the style.
     */
    public static void invalidateFits() {
        FITS.clear();
        ART_SHAPES.clear();
        ART_PAINT.clear();
        ART_TIPS.clear();
        TIPS.clear();
    }

    /**
     * Paint one wing pair speck by speck into a flat preview card. A measured
     * fit scales the pair so every wing shape fills the card alike.
     */
    public static void preview(Wings.Worn wing, float now, PreviewSink sink) {
        Speck[] shape = shapeOf(wing);
        float[] fit = fitOf(wing);
        Pose pose = poseOf(wing, now, (float) Math.sin(now * rateOf(wing.style()) * 0.95F), 0.35F, false);
        float[] spec = new float[3];
        // stride so the flat card stays light — enough density that the pattern still reads crisp
        int stride = Math.max(1, shape.length / PREVIEW_SPECKS);
        for (int side : new int[] {-1, 1}) {
            for (int i = 0; i < shape.length; i += stride) {
                Speck g = shape[i];
                int alpha = alphaOf(g, wing.inner(), now);
                if (alpha <= 4) continue;
                pose(pose, g, spec);
                int paint = paintOf(wing.id(), i);
                int rgb = paint != 0 ? paint & 0xFFFFFF : mix(wing.inner(), wing.outer(), g.u());
                // x is divided by the fitted half-width, and y is centred on the fitted mid height
                // and divided by the half-height, so each wing spans about −1..1 on the card. Size
                // scales with height only. The alpha byte fits because it never exceeds 255.
                sink.speck(side * (ROOT_X + spec[0]) / fit[0],
                        (spec[1] - fit[2]) / fit[1], g.size() / fit[1], (alpha << 24) | rgb);
            }
        }
    }

    /**
     * One pass of a wing pair for the model viewer, in body-local coordinates
     * (root at {@code ROOT_Y}); the caller centres them.
     */
    public static void modelPreview(Wings.Worn wing, float time, LocalSpeckSink sink) {
        Speck[] shape = shapeOf(wing);
        Pose pose = poseOf(wing, time, (float) Math.sin(time * rateOf(wing.style()) * 0.95F), 0.35F, false);
        float[] spec = new float[3];
        int stride = Math.max(1, shape.length / MODEL_SPECKS);
        for (int side : new int[] {-1, 1}) {
            for (int i = 0; i < shape.length; i += stride) {
                Speck g = shape[i];
                int alpha = alphaOf(g, wing.inner(), time);
                if (alpha <= 4) continue;
                pose(pose, g, spec);
                int paint = paintOf(wing.id(), i);
                sink.speck(side * (ROOT_X + spec[0]), ROOT_Y + spec[1], ROOT_Z + spec[2], g.size(),
                        (alpha << 24) | (paint != 0 ? paint & 0xFFFFFF : mix(wing.inner(), wing.outer(), g.u())));
            }
        }
    }

    private static float[] fitOf(Wings.Worn wing) {
        return FITS.computeIfAbsent(wing.id(), id -> {
            Speck[] shape = shapeOf(wing);
            // The half-width starts at 0.01 and the half-height is floored at 0.01, so the
            // preview's divisions never hit zero, even for an empty shape.
            float half = 0.01F, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            float[] spec = new float[3];
            // Samples 24 poses, a third of a second apart, over 8 s, using the same beat and drive
            // as the previews. Only these sampled moments count towards the fit.
            for (int k = 0; k < 24; k++) {
                float now = k / 3.0F;
                Pose pose = poseOf(wing, now, (float) Math.sin(now * rateOf(wing.style()) * 0.95F), 0.35F, false);
                for (Speck g : shape) {
                    pose(pose, g, spec);
                    half = Math.max(half, ROOT_X + spec[0]);
                    lo = Math.min(lo, spec[1]);
                    hi = Math.max(hi, spec[1]);
                }
            }
            float mid = (lo + hi) / 2, spanX = half, spanY = Math.max(0.01F, (hi - lo) / 2);
            return new float[] { spanX, spanY, mid };
        });
    }

    /**
     * Disperse a wing point outward from its root as the wearer dies. The
     * point is scattered radially out from the wing's root, growing with
     * {@code progress²} and rising slightly, keyed stably by its {@code seed} so
     * the drift is consistent across frames.
     */
    private static net.minecraft.class_243 scatter(net.minecraft.class_243 w, net.minecraft.class_243 base,
                                                   float seed, float progress) {
        double dx = w.field_1352 - base.field_1352;
        double dy = w.field_1351 - base.field_1351;
        double dz = w.field_1350 - base.field_1350;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point sitting on the root has no outward direction, so it is sent straight up.
        if (len < 1.0e-4) { dx = 0; dy = 1; dz = 0; len = 1; }
        // Displacement grows with progress². At progress 0.5, k = 0.25: the point moves 0.4
        // outward, rises an extra 0.1375, and wobbles up to ±0.15 sideways.
        float k = progress * progress;
        double speed = 1.6 * k;
        return w.method_1031(
                dx / len * speed + (hash(seed, 11) - 0.5) * k * 1.2,
                dy / len * speed + 0.55 * k + (hash(seed, 29) - 0.5) * k * 0.8,
                dz / len * speed + (hash(seed, 53) - 0.5) * k * 1.2);
    }

    /** A stable pseudo-random scalar in 0..1 from a per-point seed, varied by a salt channel. */
    private static float hash(float seed, int channel) {
        // Java int multiplication wraps, and the mixing relies on that. The same seed and channel
        // always give the same value.
        int h = Float.floatToIntBits(seed) * 374761393 + channel * 668265263;
        h = (h ^ (h >> 13)) * 1274126177;
        // Only the low 16 bits are kept, so the result spans 0..1 inclusive in steps of 1/65535.
        return ((h ^ (h >> 16)) & 0xFFFF) / 65535.0F;
    }

    private static double sq(double v) { return v * v; }

    /** Blend two RGB colours channel by channel. */
    private static int mix(int a, int b, float t) {
        // Alpha is dropped. Mixing 0xFF0000 and 0x0000FF at t = 0.5 gives 0x800080.
        int r = Math.round(((a >>> 16) & 0xFF) + (((b >>> 16) & 0xFF) - ((a >>> 16) & 0xFF)) * t);
        int g = Math.round(((a >>> 8) & 0xFF) + (((b >>> 8) & 0xFF) - ((a >>> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}

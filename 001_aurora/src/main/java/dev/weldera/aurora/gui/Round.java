package dev.weldera.aurora.gui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * Smooth rounded rectangles via prebaked signed-distance-field textures drawn with
 * {@code ctx.method_25293}, so the edges are antialiased. One small white tile holding
 * all four corners is cached per (radius, scale); the straight edges are plain fill
 * calls, tinted by the ARGB passed in.
 */
public final class Round {

    private Round() {}

    private record Key(int radius, int scale) {}

    private static final Map<Key, class_2960> CACHE = new HashMap<>();
    private static int idCounter;

    /** Consecutive frames a shape must appear before it is baked, and how many bakes are kept. */
    private static final int BAKE_AFTER = 3;
    private static final int MAX_BAKED = 192;

    private record Size(int w, int h, int radius, int scale) {}

    /** Small whole-rect bakes, LRU-evicted; evicted textures are released. */
    private static final Map<Size, class_2960> WHOLE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Size, class_2960> eldest) {
            // The map is access-ordered, so the eldest is the least recently drawn bake. Its
            // texture is released before the entry drops.
            if (size() <= MAX_BAKED) return false;
            var tm = class_310.method_1551().method_1531();
            tm.method_4615(eldest.getValue());
            return true;
        }
    };

    /** Per shape: consecutive-frame count and last frame seen. */
    private static final Map<Size, long[]> STREAK = new HashMap<>();
    private static long frame;

    /** Call once per frame; every 1024 frames culls tallies not seen for 600 frames. */
    public static void newFrame() {
        frame++;
        // Each tally holds its last-seen frame at index 1. Example: a shape last drawn at frame
        // 1000 is dropped at the frame-2048 sweep.
        if ((frame & 1023) == 0) STREAK.entrySet().removeIf(e -> frame - e.getValue()[1] > 600);
    }

    /** Scissor to rows [top, bottom), with 2px of horizontal slack on each side. */
    public static void clipRows(class_332 ctx, int left, int top, int right, int bottom) {
        ctx.method_44379(left - 2, top, right + 2, bottom);
    }

    /** Fill + 1px rim, both rounded; a fully transparent body draws the rim only. */
    public static void framed(class_332 ctx, int x, int y, int w, int h, int r, int body, int edge) {
        // An opaque-alpha body is drawn as the full shape in the edge colour, then the body inset
        // by 1px with radius r - 1, so only a 1px rim of edge colour stays uncovered. A
        // translucent body therefore blends over the edge colour, not the background. Example:
        // 158x32 at r 12 gives a body of 156x30 at r 11.
        if ((body >>> 24) != 0) {
            rect(ctx, x, y, w, h, r, edge);
            rect(ctx, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), body);
        } else {
            outline(ctx, x, y, w, h, r, edge);
        }
    }

    /** A 1px rounded ring — the border counterpart of {@link #rect}. */
    public static void outline(class_332 ctx, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // Radius is clamped to half the shorter side and to at least 0. Example: w 10, h 6, r 8
        // gives r 3.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // The four 1px edges stop r short of each end, so they never overlap the corner tiles and
        // double the alpha there.
        ctx.method_25294(x + r, y, x + w - r, y + 1, argb);
        ctx.method_25294(x + r, y + h - 1, x + w - r, y + h, argb);
        ctx.method_25294(x, y + r, x + 1, y + h - r, argb);
        ctx.method_25294(x + w - 1, y + r, x + w, y + h - r, argb);
        if (r == 0) return;
        // GUI scale, at least 1. Tiles hold scale texels per GUI pixel, so each scale gets its own
        // bake.
        int scale = Math.max(1, class_310.method_1551().method_22683().method_4495());
        class_2960 id = ringCorners(r, scale);
        // Texels per corner quadrant, and the full tile edge. Example: r 4 at scale 2 gives t 8
        // and tex 16. Each corner maps a t x t region at u, v of 0 or t onto r x r GUI pixels.
        int t = r * scale;
        int tex = t * 2;
        ctx.method_25293(class_10799.field_56883, id, x, y, 0, 0, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - r, y, t, 0, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x, y + h - r, 0, t, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - r, y + h - r, t, t, r, r, t, t, tex, tex, argb);
    }

    public static void rect(class_332 ctx, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) {
            ctx.method_25294(x, y, x + w, y + h, argb);
            return;
        }
        int scale = Math.max(1, class_310.method_1551().method_22683().method_4495());

        // Whole-rect bake for small shapes that repeat over consecutive frames;
        // one-shot and large rects fall through to the corner-tile path. The
        // bake is white with alpha, so the caller's tint applies either way.
        class_2960 whole = whole(w, h, r, scale);
        if (whole != null) {
            ctx.method_25293(class_10799.field_56883, whole, x, y, 0, 0, w, h,
                    w * scale, h * scale, w * scale, h * scale, argb);
            return;
        }

        class_2960 id = corners(r, scale);
        int t = r * scale;  // tile texels per edge
        int tex = t * 2;
        // four corners
        ctx.method_25293(class_10799.field_56883, id, x, y, 0, 0, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - r, y, t, 0, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x, y + h - r, 0, t, r, r, t, t, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - r, y + h - r, t, t, r, r, t, t, tex, tex, argb);
        // straight edges
        ctx.method_25294(x + r, y, x + w - r, y + r, argb);
        ctx.method_25294(x + r, y + h - r, x + w - r, y + h, argb);
        ctx.method_25294(x, y + r, x + w, y + h - r, argb);
    }

    public static void circle(class_332 ctx, int cx, int cy, int d, int argb) {
        // Size is forced even and at least 2, so d / 2 is exact and the radius equals half the
        // side. Example: 7 becomes 6, and 1 becomes 2.
        d = Math.max(2, d & ~1);
        rect(ctx, cx - d / 2, cy - d / 2, d, d, d / 2, argb);
    }

    /**
     * A thick segment from (x1,y1) to (x2,y2), drawn as one fill in a pose
     * rotated along the segment.
     */
    public static void stroke(class_332 ctx, float x1, float y1, float x2, float y2, int thickness, int argb) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        int t = Math.max(2, thickness & ~1);  // even, so it splits evenly about the line
        int h = t / 2;
        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        // The origin is snapped to whole pixels before rotating by the segment angle.
        ms.translate(Math.round(x1), Math.round(y1));
        ms.rotate((float) Math.atan2(dy, dx));
        // Length is rounded rather than truncated, and never shorter than the thickness.
        ctx.method_25294(-h, -h, Math.max(t, Math.round(len)) + h, h, argb);
        ms.popMatrix();
    }

    /** Largest area, in GUI pixels (w * h), that gets a whole-rect bake. */
    private static final int MAX_BAKE_PIXELS = 12000;

    /** Bake-on-streak cache for whole rounded rects (RGBA, full-size). */
    private static class_2960 whole(int w, int h, int r, int scale) {
        // Example: a 158x32 toast (5056) qualifies for a bake, while 200x80 (16000) does not.
        if (w * h > MAX_BAKE_PIXELS) return null;
        Size key = new Size(w, h, r, scale);
        class_2960 cached = WHOLE.get(key);
        if (cached != null) return cached;
        long[] streak = STREAK.get(key);
        if (streak == null) {
            // The first sighting only starts a tally and never bakes.
            STREAK.put(key, new long[]{1, frame});
            return null;
        }
        // Repeat draws within one frame count once.
        if (streak[1] == frame) return null;       // seen this frame already
        // The streak continues only on the frame right after the last one, otherwise it restarts
        // at 1. With BAKE_AFTER 3, frames f, f+1 and f+2 bake on f+2. Without newFrame() the frame
        // never advances, so nothing is baked.
        streak[0] = streak[1] == frame - 1 ? streak[0] + 1 : 1;
        streak[1] = frame;
        if (streak[0] < BAKE_AFTER) return null;

        class_2960 id = bake(w, h, r, scale);
        // This put may evict and release the least recently used bake. Its STREAK tally survives,
        // so it is rebaked on the next consecutive frame.
        WHOLE.put(key, id);
        return id;
    }

    private static class_2960 bake(int w, int h, int r, int scale) {
        // The bake is at physical resolution: w * scale by h * scale texels.
        int tw = w * scale, th = h * scale;
        float rr = (float) r * scale;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, tw, th, true);
        for (int py = 0; py < th; py++) {
            for (int px = 0; px < tw; px++) {
                // Signed distance, in texels, to a rounded box centred in the image. It is
                // negative inside and zero on the outline.
                float dx = Math.abs(px + 0.5f - tw / 2f) - (tw / 2f - rr);
                float dy = Math.abs(py + 0.5f - th / 2f) - (th / 2f - rr);
                float ox = Math.max(dx, 0f), oy = Math.max(dy, 0f);
                float dist = (float) Math.sqrt(ox * ox + oy * oy)
                        + Math.min(Math.max(dx, dy), 0f) - rr;
                // Alpha is full at dist -0.5 or less and zero at 0.5 or more, a one-texel ramp.
                int a = Math.round(255 * clamp01(0.5f - dist));
                img.method_61941(px, py, a == 0 ? 0 : (a << 24) | 0xFFFFFF);
            }
        }
        // One counter serves all three texture kinds, so ids never collide within the namespace.
        class_2960 id = class_2960.method_60655("aurora", "round_whole/" + (idCounter++));
        class_1043 tex = new class_1043(() -> "aurora/round_whole", img);
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        return id;
    }

    private static final Map<Key, class_2960> RING_CACHE = new HashMap<>();

    /** Ring corner tile (RGBA) for radius r: a 2r square whose quadrants are the four
     * corners, opaque white on a 1px rim and transparent both outside the outer curve
     * and inside the inner one. */
    private static class_2960 ringCorners(int r, int scale) {
        Key key = new Key(r, scale);
        class_2960 existing = RING_CACHE.get(key);
        if (existing != null) return existing;

        int size = 2 * r * scale;
        float rr = (float) r * scale;
        float half = size / 2f;
        // Ring width in texels, which is one GUI pixel.
        float band = (float) scale;               // 1 GUI pixel wide, antialiased
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float dx = Math.abs(px + 0.5f - half) - (half - rr);
                float dy = Math.abs(py + 0.5f - half) - (half - rr);
                float ox = Math.max(dx, 0f), oy = Math.max(dy, 0f);
                float dist = (float) Math.sqrt(ox * ox + oy * oy)
                        + Math.min(Math.max(dx, dy), 0f) - rr;
                // The lesser of an outer ramp and an inner ramp. At scale 2 the ring is opaque for
                // dist -1.5..-0.5 and fades to zero at 0.5 and -2.5.
                int a = Math.round(255 * clamp01(Math.min(0.5f - dist, dist + band + 0.5f)));
                img.method_61941(px, py, a == 0 ? 0 : (a << 24) | 0xFFFFFF);
            }
        }
        class_2960 id = class_2960.method_60655("aurora", "round_ring/" + (idCounter++));
        class_1043 tex = new class_1043(() -> "aurora/round_ring", img);
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        // Ring and corner tiles are kept per (radius, scale) and never released here, unlike
        // whole-rect bakes.
        RING_CACHE.put(key, id);
        return id;
    }

    /** Corner tile (RGBA): a 2r square whose quadrants are the four corners,
     * {@code scale} texels per pixel, white with an alpha ramp. */
    private static class_2960 corners(int r, int scale) {
        Key key = new Key(r, scale);
        class_2960 existing = CACHE.get(key);
        if (existing != null) return existing;

        int size = 2 * r * scale;
        float rr = (float) r * scale;
        float half = size / 2f;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Signed distance to the rounded outline.
                float dx = Math.abs(px + 0.5f - half) - (half - rr);
                float dy = Math.abs(py + 0.5f - half) - (half - rr);
                float ox = Math.max(dx, 0f), oy = Math.max(dy, 0f);
                float dist = (float) Math.sqrt(ox * ox + oy * oy)
                        + Math.min(Math.max(dx, dy), 0f) - rr;
                // Inside the arc -> opaque, with a one-texel ramp across the edge.
                int a = Math.round(255 * clamp01(0.5f - dist));
                // Fully transparent texels are stored as 0.
                img.method_61941(px, py, a == 0 ? 0 : (a << 24) | 0xFFFFFF);
            }
        }

        class_2960 id = class_2960.method_60655("aurora", "round/" + (idCounter++));
        class_1043 tex = new class_1043(() -> "aurora/round", img);
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        CACHE.put(key, id);
        return id;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}

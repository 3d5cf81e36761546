package dev.weldera.aurora.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Static stand-ins for {@link Glass} surfaces when the GPU glass path is
 * unavailable: rounded bodies, rims and shadows drawn as 9-sliced generated
 * textures, cached per shape and GUI scale.
 */
public final class GlassFallback {

    private static final int RIM = 3;

    private GlassFallback() {}

    /**
     * Keys pack r << 8 | scale; scale() keeps scale within 1..8 so it fits the low byte.
     */
    private static final Map<Long, class_2960> BODY = new HashMap<>();
    private static final Map<Long, class_2960> RIM_TEX = new HashMap<>();
    private static final Map<Long, class_2960> SHADOW = new HashMap<>();

    /** Near-white sheen used for hover wash, top bands and the lit top edge. */
    private static final int SHEEN = 0xFFD8CCF5;

    // --- Public API (mirrors Glass) ---------------------------------------------

    /** A raised block: soft shadow plus a filled rounded body and a rim. */
    public static void panel(class_332 ctx, int x, int y, int w, int h, int r, int bodyArgb, int rimArgb) {
        // The shadow goes first so the body and rim paint over it, with a spread of 10.
        shadow(ctx, x, y, w, h, r, 10, 0x66000000);
        nine(ctx, body(r, scale()), x, y, w, h, r, bodyArgb);
        nine(ctx, rim(r, scale()), x, y, w, h, r, rimArgb);
    }

    /** A flat surface: body plus rim, no shadow. */
    public static void surface(class_332 ctx, int x, int y, int w, int h, int r, int bodyArgb, int rimArgb) {
        nine(ctx, body(r, scale()), x, y, w, h, r, bodyArgb);
        nine(ctx, rim(r, scale()), x, y, w, h, r, rimArgb);
    }

    /**
     * The fallback shape of a {@link Glass} surface: a base fill, an optional
     * tint, a hover wash, sheen bands fading downward from the top, a lit top
     * edge and a quiet rim. {@link #control} is the preset wrapper.
     */
    public static void surfaceInto(class_332 ctx, int x, int y, int w, int h, int r, int baseArgb,
                                   int tintArgb, float hover, int sheenDepth, int lipArgb) {
        Round.rect(ctx, x, y, w, h, r, baseArgb);                   // base fill
        if (tintArgb != 0) Round.rect(ctx, x, y, w, h, r, tintArgb); // tint
        // The hover wash peaks at alpha 22 when hover is 1.
        if (hover > 0f) Round.rect(ctx, x, y, w, h, r, Theme.alpha(SHEEN, Math.round(22f * hover)));
        // The band count is a third of the height, at least 2 and at most h - 2: h 30 gives 10, h
        // 3 gives 2.
        int bands = Math.max(2, Math.min(h - 2, h / 3));
        for (int i = 0; i < bands; i++) {
            // Alpha fades linearly down the bands: depth 14 over 10 bands gives 14, then 13 (12.6
            // rounded), down to 1.
            int alpha = Math.round(sheenDepth * (1f - i / (float) bands));
            if (alpha <= 0) continue;
            // Bands are inset by r on each side to stay clear of the rounded corners.
            ctx.method_25294(x + r, y + 1 + i, x + w - r, y + 2 + i, Theme.alpha(SHEEN, alpha));
        }
        // lipArgb is used as an alpha here; control passes 0x1A.
        ctx.method_25294(x + r, y, x + w - r, y + 1, Theme.alpha(SHEEN, lipArgb));
        nine(ctx, rim(r, scale()), x, y, w, h, r, 0x24FFFFFF);
    }

    /** The compact-control flavour: the standard recipe at resting depth. */
    public static void control(class_332 ctx, int x, int y, int w, int h, int r, int tintArgb, float hover) {
        surfaceInto(ctx, x, y, w, h, r, 0xD9151A2B, tintArgb, hover, 14, 0x1A);
    }

    /** Soft drop within a spread ring (blurred rounded rect; 0xAARRGGBB). */
    public static void shadow(class_332 ctx, int x, int y, int w, int h, int r, int spread, int argb) {
        class_2960 id = shadowTex(r, scale(), spread);
        int pad = r + spread;
        nineRaw(ctx, id, x - spread, y - spread, w + spread * 2, h + spread * 2, pad, argb);
    }

    // --- 9-slice ------------------------------------------------------------------

    /** GUI scale baked into the fallback textures so rounded corners stay crisp. */
    private static int scale() {
        class_1041 window = class_310.method_1551().method_22683();
        // With no window the scale is taken as 2.
        int s = window == null ? 2 : window.method_4495();
        return Math.max(1, Math.min(8, s));
    }

    private static void nine(class_332 ctx, class_2960 id, int x, int y, int w, int h, int r, int argb) {
        nineRaw(ctx, id, x, y, w, h, r, argb);
    }

    /** {@code pad} is the margin kept as the 9-slice border; the texture is 2*pad wide/tall. */
    private static void nineRaw(class_332 ctx, class_2960 id, int x, int y, int w, int h, int pad, int argb) {
        // Empty rects and fully transparent colours draw nothing.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // Small rects shrink the border, with the corners still sampled at full pad: pad 12 on a
        // 16-high rect gives p 8.
        int p = Math.min(pad, Math.min(w, h) / 2);
        int tex = pad * 2;
        // corners
        ctx.method_25293(class_10799.field_56883, id, x, y, 0, 0, p, p, pad, pad, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - p, y, pad, 0, p, p, pad, pad, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x, y + h - p, 0, pad, p, p, pad, pad, tex, tex, argb);
        ctx.method_25293(class_10799.field_56883, id, x + w - p, y + h - p, pad, pad, p, p, pad, pad, tex, tex, argb);
        // edges
        int midW = w - p * 2, midH = h - p * 2;
        if (midW > 0) {
            // Edges and the centre stretch the single texel row or column at pad - 1.
            ctx.method_25293(class_10799.field_56883, id, x + p, y, pad - 1, 0, midW, p, 1, pad, tex, tex, argb);
            ctx.method_25293(class_10799.field_56883, id, x + p, y + h - p, pad - 1, pad, midW, p, 1, pad, tex, tex, argb);
        }
        if (midH > 0) {
            ctx.method_25293(class_10799.field_56883, id, x, y + p, 0, pad - 1, p, midH, pad, 1, tex, tex, argb);
            ctx.method_25293(class_10799.field_56883, id, x + w - p, y + p, pad, pad - 1, p, midH, pad, 1, tex, tex, argb);
        }
        // centre
        if (midW > 0 && midH > 0) {
            ctx.method_25293(class_10799.field_56883, id, x + p, y + p, pad - 1, pad - 1, midW, midH, 1, 1, tex, tex, argb);
        }
    }

    // --- Generated textures -------------------------------------------------------

    private static float sdf(float px, float py, float r) {
        // px and py are distances in from the nearest edges. Past the corner circle's centre the
        // result is minus the nearer edge distance; otherwise it is the distance from the corner
        // circle. At px = py = 0 this is (sqrt 2 - 1) r outside; at px = r, py = 0 it is 0.
        float dx = r - px, dy = r - py;
        if (dx <= 0 && dy <= 0) return -Math.min(-dx, -dy) - 0f;
        float qx = Math.max(dx, 0), qy = Math.max(dy, 0);
        return (float) Math.sqrt(qx * qx + qy * qy) - r;
    }

    private static class_2960 body(int r, int scale) {
        long key = ((long) r << 8) | scale;
        class_2960 cached = BODY.get(key);
        if (cached != null) return cached;

        // The texture is 2r GUI units square, so the 9-slice pad equals r.
        int size = r * 2 * scale;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float fx = (px + 0.5f) / scale;
                float fy = (py + 0.5f) / scale;
                float d = sdf(Math.min(fx, r * 2 - fx), Math.min(fy, r * 2 - fy), r);
                // The ramp is one GUI unit wide: d = -0.5 gives full alpha, d = 0.5 gives none.
                float a = clamp(0.5f - d, 0f, 1f); // antialiased fill
                int alpha = Math.round(255f * a);
                // Texels are white with alpha only; the colour comes from argb at draw time.
                img.method_61941(px, py, alpha == 0 ? 0 : (alpha << 24) | 0xFFFFFF);
            }
        }
        class_2960 id = upload(img, "glass_body_" + r + "_" + scale);
        BODY.put(key, id);
        return id;
    }

    /** Rim: a band hugging the edge, fading inward, within the antialiased boundary. */
    private static class_2960 rim(int r, int scale) {
        long key = ((long) r << 8) | scale;
        class_2960 cached = RIM_TEX.get(key);
        if (cached != null) return cached;

        int size = r * 2 * scale;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float fx = (px + 0.5f) / scale;
                float fy = (py + 0.5f) / scale;
                float d = sdf(Math.min(fx, r * 2 - fx), Math.min(fy, r * 2 - fy), r);
                float inside = clamp(0.5f - d, 0f, 1f);       // 0 outside, 1 inside
                float depth = Math.max(0f, -d);               // px inward of the edge
                // Band strength by depth: 1 at the edge, 0.69 at 1, 0.23 at 2, 0.04 at 3.
                float band = (float) Math.exp(-(depth * depth) / 2.6999998f);
                int alpha = Math.round(255f * band * inside);
                img.method_61941(px, py, alpha == 0 ? 0 : (alpha << 24) | 0xFFFFFF);
            }
        }
        class_2960 id = upload(img, "glass_rim_" + r + "_" + scale);
        RIM_TEX.put(key, id);
        return id;
    }

    /** Shadow blob: full opacity inside the rect, exponential falloff outward over the spread. */
    private static class_2960 shadowTex(int r, int scale, int spread) {
        // Packs r << 16 | spread << 8 | scale, so spread must stay under 256 to keep keys
        // distinct.
        long key = ((long) r << 16) | ((long) spread << 8) | scale;
        class_2960 cached = SHADOW.get(key);
        if (cached != null) return cached;

        int pad = r + spread;
        int size = pad * 2 * scale;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float fx = (px + 0.5f) / scale;
                float fy = (py + 0.5f) / scale;
                // distance to the inner (non-spread) rounded rect
                float cx = Math.min(fx, pad * 2 - fx) - spread;
                // Subtracting spread measures from the inner rect, so the blob is solid inside it.
                float cy = Math.min(fy, pad * 2 - fy) - spread;
                float d = sdf(cx, cy, r);
                // The falloff length is 0.45 of the spread: spread 10 gives about 0.37 at 4.5 out
                // and 0.11 at the padding edge.
                float a = d <= 0 ? 1f : (float) Math.exp(-d / (spread * 0.45f));
                int alpha = Math.round(255f * a);
                img.method_61941(px, py, alpha == 0 ? 0 : (alpha << 24) | 0xFFFFFF);
            }
        }
        class_2960 id = upload(img, "glass_shadow_" + r + "_" + spread + "_" + scale);
        SHADOW.put(key, id);
        return id;
    }

    private static class_2960 upload(class_1011 img, String name) {
        // The id carries every key field, so each cached shape gets its own texture.
        class_2960 id = class_2960.method_60655("aurora", "gui/" + name);
        class_1043 tex = new class_1043(() -> "aurora/" + name, img);
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        return id;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}

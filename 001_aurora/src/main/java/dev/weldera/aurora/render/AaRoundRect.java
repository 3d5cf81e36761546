/*
 * Draws a filled rounded rectangle by caching it as one texture, and rounds the corners of an
 * existing bitmap. `draw` compares its arguments and the GUI scale with the cached keys and calls
 * `rebuild` only when one differs. `rebuild` rasterises a signed-distance coverage mask at
 * physical-pixel resolution and registers it under a single texture ID. There is only one cached
 * texture, so alternating between two different shapes rebuilds it on every call.
 */
package dev.weldera.aurora.render;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Anti-aliased rounded rectangle, rendered as a dynamic texture.
 *
 * <p>A single textured quad carrying a rounded-box SDF coverage mask gives a
 * smooth silhouette in one draw. The texture is cached and rebuilt only when
 * the GUI scale, size, radius or colour change.</p>
 */
public final class AaRoundRect {
    private AaRoundRect() {}

    private static final class_2960 ID = class_2960.method_60655("aurora", "round_rect");

    private static class_1043 texture;
    private static int texW, texH, guiW, guiH;

    /**
     * Cache keys for the current texture. The -1 sizes make the first call rebuild, and the
     * `texture == null` test covers a colour of 0.
     */
    private static int cScale = -1, cW = -1, cH = -1, cR = -1, cArgb = 0;

    public static void draw(class_332 ctx, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0) return;

        // Takes the window's GUI scale factor, floored at 1 so the texture size is never zero.
        int scale = Math.max(1, class_310.method_1551().method_22683().method_4495());
        // Caps the radius at half the shorter side. For example, w=40, h=20 and radius=15 gives
        // r=10, which makes a pill shape.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));

        if (scale != cScale || w != cW || h != cH || r != cR || argb != cArgb || texture == null) {
            rebuild(scale, w, h, r, argb);
            cScale = scale; cW = w; cH = h; cR = r; cArgb = argb;
        }

        // Draws at GUI size while sampling the whole texW×texH texture, so each texel maps to one
        // physical pixel. The tint of -1 leaves the colour unchanged.
        ctx.method_25293(class_10799.field_56883, ID, x, y, 0f, 0f, guiW, guiH, texW, texH, texW, texH, -1);
    }

    private static void rebuild(int scale, int w, int h, int r, int argb) {
        guiW = w;
        guiH = h;
        texW = w * scale;
        texH = h * scale;

        // Scales the radius to texture pixels, the same as the width and height.
        float rr = r * scale;
        float PW = texW;
        float PH = texH;
        float halfW = PW / 2f;
        float halfH = PH / 2f;

        int a = (argb >>> 24) & 0xFF;
        int cr = (argb >>> 16) & 0xFF;
        int cg = (argb >>> 8) & 0xFF;
        int cb = argb & 0xFF;

        class_1011 img = new class_1011(class_1011.class_1012.field_4997, texW, texH, true);

        for (int py = 0; py < texH; py++) {
            for (int px = 0; px < texW; px++) {
                // Measures from pixel centres (+0.5) how far past the inner rectangle, inset by rr
                // on each side, the pixel lies.
                float dx = Math.abs((px + 0.5f) - halfW) - (halfW - rr);
                float dy = Math.abs((py + 0.5f) - halfH) - (halfH - rr);
                float ox = Math.max(dx, 0f);
                float oy = Math.max(dy, 0f);
                // Rounded-box distance: the length outside the inner rectangle, plus the negative
                // depth inside it, minus rr.
                float d = (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(dx, dy), 0f) - rr;
                // Gives a one-pixel ramp: d=-0.5 gives full coverage, d=0 gives half and d=0.5
                // gives none.
                float cov = clamp01(0.5f - d);
                int pa = Math.round(a * cov);
                // Writes fully uncovered pixels as 0. The colour channels are not premultiplied by
                // coverage.
                img.method_61941(px, py, pa <= 0 ? 0 : (pa << 24) | (cr << 16) | (cg << 8) | cb);
            }
        }

        class_310 mc = class_310.method_1551();
        // Releases the previous texture under the same ID before registering the new one.
        if (texture != null) {
            mc.method_1531().method_4615(ID);
        }
        texture = new class_1043(() -> "aurora/round_rect", img);
        texture.method_4524();
        mc.method_1531().method_4616(ID, texture);
    }

    /**
     * Applies the rounded-corner alpha mask to a bitmap in place.
     * Coverage is combined with the existing alpha (never raised), so
     * transparent pixels stay transparent and the corners get an
     * anti-aliased silhouette.
     */
    public static void roundCorners(class_1011 img, float radiusPx) {
        int w = img.method_4307();
        int h = img.method_4323();
        float halfW = w / 2f;
        float halfH = h / 2f;
        float rr = Math.max(0f, Math.min(radiusPx, Math.min(w, h) / 2f));

        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                float dx = Math.abs((px + 0.5f) - halfW) - (halfW - rr);
                float dy = Math.abs((py + 0.5f) - halfH) - (halfH - rr);
                float ox = Math.max(dx, 0f);
                float oy = Math.max(dy, 0f);
                float d = (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(dx, dy), 0f) - rr;
                float cov = clamp01(0.5f - d);
                // Fully covered pixels keep their alpha, so they are skipped.
                if (cov >= 1f) continue;
                int argb = img.method_61940(px, py);
                int a = Math.round(((argb >>> 24) & 0xFF) * cov);
                img.method_61941(px, py, (a << 24) | (argb & 0xFFFFFF));
            }
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}

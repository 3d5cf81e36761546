package dev.weldera.aurora.gui;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Shared Aurora backdrop: a dark sky gradient, a star layer, twinkling hero
 * stars, drifting color blooms and darkening scrims, painted behind the
 * auth/launcher windows.
 *
 * Expensive bits are cached: the star layer is one rasterized texture rebuilt
 * only when the required texture size changes; the bloom halo is a single soft
 * radial-gradient texture blurred by scaling. The animated pieces (bloom
 * position, star twinkle, star layer alpha) are recomputed from the clock.
 */
public final class AuroraBackdrop {

        // The sky gradient stops.
        private static final int SKY_TOP = 0xFF03040A;
        private static final int SKY_MID = 0xFF070912;
        private static final int SKY_BOT = 0xFF0A0817;

        // Cached bloom halo: a white radial-gradient stamp blitted with a
        // per-draw tint so it needs no remake for different colors. 128px is
        // plenty once it's blurred away by scaling.
        private static final int GLOW_TEX = 128;
        private static class_2960 glowId;

        // Cached star layer.
        private static class_2960 starsId;
        private static int starsW;
        private static int starsH;

        private AuroraBackdrop() {
        }

        /** Paint the full brand backdrop into {@code [0,w)×[0,h)}. */
        public static void render(class_332 ctx, int w, int h) {
                if (w <= 0 || h <= 0) {
                        return;
                }
                // Wrapping at 1,000,000 ms keeps t below 1000 s, so the float still has
                // sub-millisecond precision; e.g. 1_234_567_890 ms gives 567.89 s. The animation
                // jumps once every wrap, about every 16.7 minutes.
                float t = (System.currentTimeMillis() % 1_000_000L) / 1000f;
                int halfH = h / 2;

                ctx.method_25296(0, 0, w, halfH, SKY_TOP, SKY_MID);
                ctx.method_25296(0, halfH, w, h, SKY_MID, SKY_BOT);

                class_2960 stars = stars(w, h);
                if (stars != null) {
                        // Star layer alpha swings between 92 and 148, with a period of 2π/0.25,
                        // about 25 s.
                        int a = 120 + (int) (Math.sin(t * 0.25f) * 28);
                        ctx.method_25293(
                                        class_10799.field_56883,
                                        stars, 0, 0, 0f, 0f, w, h, starsW, starsH, starsW, starsH,
                                        Theme.alpha(0xFFFFFFFF, a));
                }

                // Twinkling hero stars.
                for (int i = 0; i < HERO_STARS; i++) {
                        // Fractions are scaled each frame, so hero stars follow resizes with no
                        // cache to rebuild.
                        int hx = (int) (HERO_X[i] * w);
                        int hy = (int) (HERO_Y[i] * h);
                        // abs(sin) folds the wave into [0,1], giving alpha 60 to 225 at twice the
                        // sine's rate.
                        float tw = Math.abs((float) Math.sin(t * HERO_FREQ[i] + HERO_PHASE[i]));
                        ctx.method_25294(hx, hy, hx + 2, hy + 2, Theme.alpha(0xFFFFFFFF, (int) (60 + tw * 165)));
                }

                // Four soft color blooms, three of them drifting sideways.
                bloom(ctx, w, h, 0.28f + drift(t, 0.031f, 0.0f) * 0.10f, 0.24f, 1.15f, 0.62f, 0xFFB794F6, 74);
                bloom(ctx, w, h, 0.72f + drift(t, 0.023f, 2.1f) * 0.12f, 0.31f, 1.00f, 0.50f, 0xFF7DCFB6, 56);
                bloom(ctx, w, h, 0.50f + drift(t, 0.017f, 4.4f) * 0.16f, 0.16f, 1.35f, 0.44f, 0xFF6E8BFF, 48);
                bloom(ctx, w, h, 0.50f, 0.86f, 1.70f, 0.42f, 0xFF8A6FD8, 42);

                // Darkening scrims along the top and bottom edges.
                ctx.method_25296(0, 0, w, (int) (h * 0.22f), 0x66000000, 0x00000000);
                // The bottom scrim starts at 62% of the height, so it leaves the middle band,
                // where the windows sit, undarkened.
                ctx.method_25296(0, (int) (h * 0.62f), w, h, 0x00000000, 0x88000000);
        }

        private static final int HERO_STARS = 8;
        private static final float[] HERO_X = new float[HERO_STARS];
        private static final float[] HERO_Y = new float[HERO_STARS];
        private static final float[] HERO_FREQ = new float[HERO_STARS];
        private static final float[] HERO_PHASE = new float[HERO_STARS];
        static {
                // Distinct phases per star so they don't twinkle in unison.
                java.util.Random rng = new java.util.Random(1337);
                for (int i = 0; i < HERO_STARS; i++) {
                        // X falls in 0.06 to 0.94 and Y in 0.05 to 0.37, which keeps the stars off
                        // the edges and in the upper sky.
                        HERO_X[i] = 0.06f + rng.nextFloat() * 0.88f;
                        HERO_Y[i] = 0.05f + rng.nextFloat() * 0.32f;
                        HERO_FREQ[i] = 0.4f + rng.nextFloat() * 0.9f;
                        // The phase spans about one full turn, 0 to 2π.
                        HERO_PHASE[i] = rng.nextFloat() * 6.28f;
                }
        }

        /**
         * The backdrop base ONLY (sky + blooms, no stars or scrims), filling
         * {@code [0,w)×[0,h)}.
         */
        public static void slice(class_332 ctx, int w, int h) {
                if (w <= 0 || h <= 0) {
                        return;
                }
                float t = (System.currentTimeMillis() % 1_000_000L) / 1000f;
                int halfH = h / 2;
                ctx.method_25296(0, 0, w, halfH, SKY_TOP, SKY_MID);
                ctx.method_25296(0, halfH, w, h, SKY_MID, SKY_BOT);
                bloom(ctx, w, h, 0.28f + drift(t, 0.031f, 0.0f) * 0.10f, 0.24f, 1.15f, 0.62f, 0xFFB794F6, 74);
                bloom(ctx, w, h, 0.72f + drift(t, 0.023f, 2.1f) * 0.12f, 0.31f, 1.00f, 0.50f, 0xFF7DCFB6, 56);
                bloom(ctx, w, h, 0.50f + drift(t, 0.017f, 4.4f) * 0.16f, 0.16f, 1.35f, 0.44f, 0xFF6E8BFF, 48);
                bloom(ctx, w, h, 0.50f, 0.86f, 1.70f, 0.42f, 0xFF8A6FD8, 42);
        }

        // Slow LFO in roughly [-1, 1]: two summed sines so the drift never
        // loops on an obvious period.
        private static float drift(float t, float rate, float phase) {
                return (float) (Math.sin(t * rate + phase) * 0.7 + Math.sin(t * rate * 1.7 + phase) * 0.3);
        }

        // One soft color bloom: the cached white halo stamped at the picked center
        // (fraction 0–1), sized by (wf,hf) × the screen, tinted by (rgb, alpha).
        private static void bloom(
                        class_332 ctx, int w, int h,
                        float fx, float fy, float wf, float hf, int rgb, int alpha) {
                // Sizes can exceed the screen (wf up to 1.70), and the stamp stays centered, so
                // its rim lands off-screen.
                int bw = (int) (w * wf);
                int bh = (int) (h * hf);
                ctx.method_25293(
                                class_10799.field_56883,
                                glow(),
                                (int) (w * fx) - bw / 2, (int) (h * fy) - bh / 2,
                                0f, 0f, bw, bh, GLOW_TEX, GLOW_TEX, GLOW_TEX, GLOW_TEX,
                                Theme.alpha(rgb, alpha));
        }

        private static class_2960 stars(int w, int h) {
                class_310 mc = class_310.method_1551();
                // Rasterize at GUI size × GUI scale so the layer samples roughly 1:1.
                int scale = Math.max(1, mc.method_22683().method_4495());
                int tw = w * scale;
                int th = h * scale;
                // The cache key is the pixel size, GUI scale included, so a scale change alone
                // forces a rebuild.
                if (starsId != null && starsW == tw && starsH == th) {
                        return starsId;
                }
                // The long multiply avoids int overflow, and the 12M-pixel cap bounds the
                // allocation. Null makes render skip the star blit.
                if (tw <= 0 || th <= 0 || (long) tw * th > 12_000_000L) {
                        return null; // absurd size — skip the layer this frame
                }

                class_1011 img = new class_1011(class_1011.class_1012.field_4997, tw, th, true);
                // A fixed seed makes a rebuilt layer repeat the same star field at the new size.
                java.util.Random rng = new java.util.Random(42);
                int count = 90;
                for (int i = 0; i < count; i++) {
                        int sx = rng.nextInt(tw);
                        // Stars fill only the top 55% of the layer.
                        int sy = (int) (rng.nextFloat() * th * 0.55f);
                        // Scale 1 gives size 1 for every star; scale 2 gives 1 or 2; scale 3 gives
                        // 1 or 3.
                        int size = Math.max(1, (rng.nextBoolean() ? 1 : 2) * scale / 2);
                        int a = 70 + rng.nextInt(150);
                        int rgb = 0xFFFFFF;
                        // The min bounds stop a star near the right or bottom edge from writing
                        // outside the image.
                        for (int y = sy; y < Math.min(th, sy + size); y++) {
                                for (int x = sx; x < Math.min(tw, sx + size); x++) {
                                        img.method_61941(x, y, (a << 24) | rgb);
                                }
                        }
                }
                // The new layer reuses the same id, so the old texture goes through the texture
                // manager first.
                if (starsId != null) {
                        mc.method_1531().method_4615(starsId);
                }
                class_2960 id = class_2960.method_60655("aurora", "backdrop/stars");
                class_1043 tex = new class_1043(() -> "aurora/stars", img);
                // Pixels are uploaded before the texture is registered and drawn.
                tex.method_4524();
                mc.method_1531().method_4616(id, tex);
                starsId = id;
                starsW = tw;
                starsH = th;
                return id;
        }

        // A soft white radial bloom, cached. Alpha = (1 − normalized distance)²,
        // which fades to fully transparent at the rim — stamp it big and it
        // melts into the sky.
        private static class_2960 glow() {
                if (glowId != null) {
                        return glowId;
                }
                class_1011 img = new class_1011(class_1011.class_1012.field_4997, GLOW_TEX, GLOW_TEX, true);
                float half = GLOW_TEX / 2f;
                for (int y = 0; y < GLOW_TEX; y++) {
                        for (int x = 0; x < GLOW_TEX; x++) {
                                // The +0.5 samples pixel centers, which makes the stamp symmetric.
                                // A center pixel gets d≈0.011 and alpha≈250; corner pixels have
                                // d>1 and alpha 0.
                                float dx = (x + 0.5f - half) / half;
                                float dy = (y + 0.5f - half) / half;
                                float d = (float) Math.sqrt(dx * dx + dy * dy);
                                float f = Math.max(0f, 1f - d);
                                int a = Math.round(255f * f * f);
                                // Pixels at or beyond the rim are written as 0, fully transparent.
                                img.method_61941(x, y, a == 0 ? 0 : (a << 24) | 0xFFFFFF);
                        }
                }
                class_2960 id = class_2960.method_60655("aurora", "backdrop/glow");
                class_1043 tex = new class_1043(() -> "aurora/glow", img);
                tex.method_4524();
                class_310.method_1551().method_1531().method_4616(id, tex);
                glowId = id;
                return id;
        }

        // ── brand wordmark ── the "Aurora" word in a color ramp with soft
        // halos behind it.

        // Width of each separately tinted column of the wordmark.
        private static final int SLICE = 2;

        /** Paint the wordmark centered on {@code width}, top at y 48. */
        public static void wordmark(class_332 ctx, int width) {
                class_310 mc = class_310.method_1551();
                int cx = width / 2;
                int y = 48;

                // The word at 4× scale.
                String word = "Aurora";
                float scale = 4.0f;
                int litWidth = Math.round(mc.field_1772.method_1727(word) * scale);
                int litHeight = Math.round(mc.field_1772.field_2000 * scale);
                int left = cx - litWidth / 2;

                // Soft halos behind the word, drawn first so the text stays on top.
                halo(ctx, cx, y + litHeight / 2, litWidth + 100, litHeight + 50, 0xFF9F7AEA, 34);
                halo(ctx, cx, y + litHeight / 2, litWidth + 24, litHeight + 18, 0xFFB794F6, 42);

                // Draw the word once per narrow scissored column, each tinted by
                // its position along the ramp.
                for (int sx = left; sx < left + litWidth; sx += SLICE) {
                        // f runs over [0,1), measured from the word's left edge.
                        float f = (float) (sx - left) / (float) litWidth;
                        // The right edge is clamped for the last, narrower column. The ±6 px
                        // vertical margin keeps glyph tops and bottoms from being cut.
                        ctx.method_44379(sx, y - 6, Math.min(sx + SLICE, left + litWidth), y + litHeight + 6);
                        ctx.method_51448().pushMatrix();
                        // Positions are divided by scale below because this matrix multiplies them
                        // back, so the word lands at left,y in GUI units.
                        ctx.method_51448().scale(scale, scale);
                        ctx.method_51433(mc.field_1772, word, Math.round(left / scale), Math.round(y / scale),
                                        ramp(f), false);
                        ctx.method_51448().popMatrix();
                        ctx.method_44380();
                }
        }

        // The wordmark ramp: pale lavender → violet → mint.
        private static int ramp(float f) {
                if (f < 0.5f) {
                        return lerp(0xFFEFE4FF, 0xFFB794F6, f * 2f);
                }
                // For example, f=0.75 blends halfway from violet to mint.
                return lerp(0xFFB794F6, 0xFF7FE8C6, (f - 0.5f) * 2f);
        }

        private static int lerp(int a, int b, float f) {
                // f is clamped, and the result is always fully opaque. For example, red from 0xEF
                // (239) to 0xB7 (183) at f=0.5 gives 211.
                f = f < 0f ? 0f : f > 1f ? 1f : f;
                int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
                int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
                int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
                return 0xFF000000 | (r << 16) | (g << 8) | bl;
        }

        // A halo: the cached soft-bloom texture blitted at an exact size, so the
        // gradient does the blurring.
        private static void halo(class_332 ctx, int cx, int cy, int w, int h, int rgb, int alpha) {
                ctx.method_25293(
                                class_10799.field_56883,
                                glow(),
                                cx - w / 2, cy - h / 2, 0f, 0f, w, h, GLOW_TEX, GLOW_TEX, GLOW_TEX, GLOW_TEX,
                                Theme.alpha(rgb, alpha));
        }
}

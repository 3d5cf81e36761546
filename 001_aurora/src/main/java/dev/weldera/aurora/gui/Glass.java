package dev.weldera.aurora.gui;

import dev.weldera.aurora.duck.GlassContext;
import dev.weldera.aurora.glass.GlassGpu;
import dev.weldera.aurora.glass.GlassScene;
import dev.weldera.aurora.glass.GlassState;
import dev.weldera.aurora.glass.GlassStyle;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Facade over {@link GlassGpu}: records Aurora glass elements as GUI render
 * state entries. When the GPU path is unavailable or the scene blur is not
 * ready yet, surfaces are drawn as static panels through {@link GlassFallback}.
 */
public final class Glass {

    private Glass() {}

    // --- Role styles -------------------------------------------------------------

    /** Full-screen frosted backdrop behind a screen. */
    public static final GlassStyle BACKDROP = GlassStyle.create()
            .tint(0x05060B, 0.4f)
            .blur(24)
            .layer(0)
            .smoothing(0f)
            .refraction(1f, 1f, 0f)
            .fresnel(1f, 0f, 0f)
            .glare(1f, 0f)
            .shadow(1f, 0f, 0f, 0f);

    /** Thicker glass for major chrome (windows). */
    public static final GlassStyle WINDOW = GlassStyle.create()
            .tint(0x0B0D16, 0.82f)
            .blur(16)
            .layer(4)
            .smoothing(0.003f)
            .shadow(20f, 0.32f, 0f, 3f)
            .shadowColor(0, 1f);

    /** Clear, refractive card glass. */
    public static final GlassStyle CARD = GlassStyle.create()
            .tint(0x151827, 0.34f)
            .blur(10)
            .layer(8)
            .smoothing(-0.004f)
            .shadow(6f, 0.12f, 0f, 1f)
            .refraction(8f, 1.30f, 5f);
    /** Active state of the same recipe. */
    public static final GlassStyle CARD_ON = Glass.CARD.tint(0x2A2044, 0.46f);
    /** Dimmed state of the same recipe. */
    public static final GlassStyle CARD_OFF = Glass.CARD.tint(0x0E1018, 0.52f);

    /** Inset well: the field pressed in. */
    public static final GlassStyle WELL = GlassStyle.create()
            .tint(0x080A12, 0.58f)
            .blur(10)
            .layer(8)
            .smoothing(-0.004f)
            .shadow(5f, 0.18f, 0f, 1f)
            .refraction(6f, 1.25f, 4f);

    /** Floating popover on a higher layer. */
    public static final GlassStyle POPOVER = GlassStyle.create()
            .tint(0x0B0D16, 0.88f)
            .blur(16)
            .layer(12)
            .smoothing(0.002f)
            .shadow(24f, 0.42f, 0f, 4f)
            .shadowColor(0, 1f);

    /** Base colour painted under the ground slices. */
    private static final int GROUND_BASE = 0xFF0A0C14;

    /** Whether a usable GPU glass path exists; otherwise callers use {@link GlassFallback}. */
    public static boolean available() {
        return GlassGpu.available();
    }

    // --- Frame lifecycle --------------------------------------------------------

    /** True once the scene blur has been applied (surfaces have something to sample). */
    public static boolean ready() {
        // Stays false until mark has run this frame, so tiles drawn before mark take the fallback
        // path.
        return GlassGpu.available() && GlassScene.blurApplied() && GlassScene.hasRoom();
    }

    /**
     * Starts a new GUI layer; the first call of a frame also applies the
     * scene blur and marks it as applied.
     */
    public static void mark(class_332 ctx) {
        // A new layer is started on every call; only the blur is once per frame.
        ctx.method_71048();
        if (GlassScene.blurApplied()) return;
        try {
            // An IllegalStateException means the blur is already applied, so it is still recorded
            // as applied below and later calls skip the attempt.
            ctx.method_71278();
        } catch (IllegalStateException ignored) {
            // blur already applied this frame
        }
        GlassScene.markBlurApplied();
    }

    /** True while a world is loaded. */
    public static boolean inWorld() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1687 != null;
    }

    // --- Backdrop ---------------------------------------------------------------

    /**
     * Full-screen frosted backdrop using {@link #BACKDROP}; skipped in a world,
     * and a flat dark wash when no GPU glass is available.
     */
    public static void backdrop(class_332 ctx, int w, int h) {
        // In a world nothing is drawn, not even the dark wash.
        if (inWorld()) return;
        if (!available()) {
            ctx.method_25294(0, 0, w, h, 0x33070912);
            return;
        }
        Glass.of(ctx).rect(0, 0, w, h).radius(0).style(BACKDROP).submit();
    }

    // --- Builder ----------------------------------------------------------------

    public static Builder of(class_332 ctx) {
        return new Builder(ctx);
    }

    /**
     * A frosted tile in one line: a deferred glass surface when ready, or a
     * static control shape when not.
     */
    public static void tile(class_332 ctx, int x, int y, int w, int h, int r, GlassStyle style, int flatArgb, float hover) {
        // The fallback accent goes only to the CARD_ON instance itself, by identity. A tinted copy
        // of it gets none.
        if (!ready()) {
            // The active style gets a faint accent tint over the neutral control.
            GlassFallback.control(ctx, x, y, w, h, r,
                style == CARD_ON ? Theme.alpha(0xFFB794F6, 30) : 0, hover);
            return;
        }
        of(ctx).rect(x, y, w, h).radius(r).style(style).hover(hover).submit();
    }

    public static void tile(class_332 ctx, int x, int y, int w, int h, int r, GlassStyle style, int flatArgb) {
        tile(ctx, x, y, w, h, r, style, flatArgb, 0f);
    }

    /**
     * Paints a base-colour rounded rect, then the backdrop slice clipped to
     * the centre band and the side bands between the corners.
     */
    public static void ground(class_332 ctx, int x, int y, int w, int h, int r) {
        Round.rect(ctx, x, y, w, h, r, GROUND_BASE);
        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        // The corner size is clamped to half the shorter side: w 40, h 20, r 12 gives c 10. The
        // centre band is then 20 wide, and the side bands are skipped because h - 2c is 0.
        int c = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // Both bands leave the four c-by-c corners uncovered, so only the rounded base shows
        // there.
        if (w - 2 * c > 0) { // centre band, full height
            ctx.method_44379(x + c, y, x + w - c, y + h);
            AuroraBackdrop.slice(ctx, sw, sh);
            ctx.method_44380();
        }
        // With c 0 the centre band already covers the whole rect.
        if (h - 2 * c > 0 && c > 0) { // side bands, full width
            ctx.method_44379(x, y + c, x + w, y + h - c);
            AuroraBackdrop.slice(ctx, sw, sh);
            ctx.method_44380();
        }
    }

    /** A {@link #WINDOW} glass panel. */
    public static void panel(class_332 ctx, int x, int y, int w, int h, int r, int bodyArgb, int rimArgb) {
        if (!ready()) {
            GlassFallback.panel(ctx, x, y, w, h, r, bodyArgb, rimArgb);
            return;
        }
        of(ctx).rect(x, y, w, h).radius(r).style(WINDOW).submit();
    }

    /** A light {@link #CARD} glass slab. */
    public static void surface(class_332 ctx, int x, int y, int w, int h, int r, int bodyArgb, int rimArgb) {
        if (!ready()) {
            GlassFallback.surface(ctx, x, y, w, h, r, bodyArgb, rimArgb);
            return;
        }
        of(ctx).rect(x, y, w, h).radius(r).style(CARD).submit();
    }

    /** Soft rounded drop shadow. */
    public static void shadow(class_332 ctx, int x, int y, int w, int h, int r, int spread, int argb) {
        GlassFallback.shadow(ctx, x, y, w, h, r, spread, argb);
    }

    /** A style variant with a custom tint/alpha. */
    public static GlassStyle tinted(GlassStyle base, int argb) {
        // The alpha byte becomes the tint opacity: 0x80 gives 128 / 255, about 0.5. The low 24
        // bits are the colour.
        return base.tint(argb & 0xFFFFFF, ((argb >>> 24) & 0xFF) / 255f);
    }

    // --- Implementation ---------------------------------------------------------

    public static final class Builder {
        private final class_332 ctx;
        private float x, y, w, h, radius;
        /**
         * Without style(), the builder submits WINDOW glass.
         */
        private GlassStyle style = WINDOW;
        private float hover, focus;
        private class_8030 scissor;
        private boolean scissorSet;

        private Builder(class_332 ctx) {
            this.ctx = ctx;
        }

        public Builder rect(float x, float y, float w, float h) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            return this;
        }

        public Builder radius(float r) {
            this.radius = r;
            return this;
        }

        public Builder style(GlassStyle style) {
            this.style = style;
            return this;
        }

        public Builder hover(float amount) {
            this.hover = amount;
            return this;
        }

        public Builder focus(float amount) {
            this.focus = amount;
            return this;
        }

        /** Override the style's z-layer. */
        public Builder layer(int layer) {
            // This derives from the current style, so call it after style(); a later style() call
            // replaces it.
            this.style = style.layer(layer);
            return this;
        }

        public Builder clip(class_8030 rect) {
            this.scissor = rect;
            // clip(null) still counts as set and overrides the context scissor with null.
            this.scissorSet = true;
            return this;
        }

        public void submit() {
            // Zero or negative sizes submit nothing.
            if (w <= 0 || h <= 0) return;
            // Transform to screen space for the shader; scale the corner
            // radius too so rounding stays true under the pose's scale.
            Matrix3x2f pose = new Matrix3x2f(ctx.method_51448());
            // min and max are re-sorted below because a negative scale swaps the corners.
            Vector2f min = pose.transformPosition(new Vector2f(x, y));
            Vector2f max = pose.transformPosition(new Vector2f(x + w, y + h));
            // The radius scales by the x factor only.
            float scale = Math.abs(pose.m00());
            // A context that is not a GlassContext records nothing.
            if (ctx instanceof GlassContext gc) {
                class_8030 clip = scissorSet ? scissor : gc.aurora$scissor();
                gc.aurora$guiState().method_70922(new GlassState(
                    Math.min(min.x, max.x), Math.min(min.y, max.y),
                    Math.max(min.x, max.x), Math.max(min.y, max.y),
                    radius * scale, style, clip, hover, focus));
            }
        }
    }
}

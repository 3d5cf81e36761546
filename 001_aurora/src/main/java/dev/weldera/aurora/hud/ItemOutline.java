/*
 * Draws one highlight onto a 16x16 slot: a translucent fill in the highlight colour whose alpha
 * follows the pulse, then, by style, a 1 px border, corner brackets, layered glow rings, or
 * nothing for Solid. Every piece is a method_25294 fill with colour (alpha << 24) | rgb. The pulse
 * comes from the wall clock, so all slots with the same speed pulse in step.
 */
package dev.weldera.aurora.hud;

import net.minecraft.class_332;

/** the shared 16x16-slot highlight look: soft fill + a pluggable style outline */
public final class ItemOutline {
    private ItemOutline() {}

    /** draws the highlight for a 16x16 cell at (sx, sy) */
    public static void draw(class_332 ctx, int sx, int sy, ItemHighlights.Highlight h) {
        if (h == null) return;
        int rgb = h.rgb();
        float pulse = pulse(h.pulse());
        // The fill alpha is 64 × pulse, so it ranges from 38 to 64.
        int fillA = Math.round(64 * pulse);
        ctx.method_25294(sx, sy, sx + 16, sy + 16, (fillA << 24) | rgb);
        switch (h.style()) {
            case Border -> border(ctx, sx, sy, rgb, pulse);
            case Corners -> corners(ctx, sx, sy, rgb, pulse);
            case Solid -> {}
            // default covers Glow.
            default -> glow(ctx, sx, sy, rgb, pulse);
        }
    }

    /** alpha pulse in [0.6, 1.0]; bigger speed = faster */
    public static float pulse(double speed) {
        // A negative speed is treated as 0. That gives sin(0) = 0 and a steady pulse of 0.6 + 0.4
        // × 0.5 = 0.8.
        double s = Math.max(0.0, speed);
        double t = System.currentTimeMillis() * s / 400.0;
        // sin in [-1, 1] maps to 0.5 + 0.5 sin in [0, 1], giving 0.6..1.0. At speed 1, one cycle
        // takes 2π × 400 ≈ 2513 ms.
        return 0.6f + 0.4f * (0.5f + 0.5f * (float) Math.sin(t));
    }

    private static void border(class_332 ctx, int sx, int sy, int rgb, float pulse) {
        int c = (Math.round(255 * pulse) << 24) | rgb;
        // The border sits 1 px outside the cell. The top and bottom rows span the full 18 px, and
        // the sides fill only between them, so no pixel is drawn twice.
        ctx.method_25294(sx - 1, sy - 1, sx + 17, sy, c);
        ctx.method_25294(sx - 1, sy + 16, sx + 17, sy + 17, c);
        ctx.method_25294(sx - 1, sy, sx, sy + 16, c);
        ctx.method_25294(sx + 16, sy, sx + 17, sy + 16, c);
    }

    private static void glow(class_332 ctx, int sx, int sy, int rgb, float pulse) {
        for (int i = 4; i >= 1; i--) {
            // For i = 4..1 the alpha is 150 - 32i, giving 22, 54, 86 and 118 before scaling by
            // pulse. The outermost ring is the faintest and is drawn first.
            int alpha = Math.round(Math.max(0, 150 - i * 32) * pulse);
            ring(ctx, sx - i, sy - i, sx + 16 + i, sy + 16 + i, (alpha << 24) | rgb);
        }
        // This ring covers the same 1 px band as i = 1 and is drawn over it at full pulse alpha.
        ring(ctx, sx - 1, sy - 1, sx + 17, sy + 17, (Math.round(255 * pulse) << 24) | rgb);
    }

    /** L-brackets at the four corners */
    private static void corners(class_332 ctx, int sx, int sy, int rgb, float pulse) {
        int c = (Math.round(255 * pulse) << 24) | rgb;
        int len = 5, th = 1;
        // The brackets use the same 18x18 frame as the border. Each corner has two 5 px arms, 1 px
        // thick, meeting at the corner pixel.
        int x0 = sx - 1, y0 = sy - 1, x1 = sx + 17, y1 = sy + 17;
        ctx.method_25294(x0, y0, x0 + len, y0 + th, c);
        ctx.method_25294(x0, y0, x0 + th, y0 + len, c);
        ctx.method_25294(x1 - len, y0, x1, y0 + th, c);
        ctx.method_25294(x1 - th, y0, x1, y0 + len, c);
        ctx.method_25294(x0, y1 - th, x0 + len, y1, c);
        ctx.method_25294(x0, y1 - len, x0 + th, y1, c);
        ctx.method_25294(x1 - len, y1 - th, x1, y1, c);
        ctx.method_25294(x1 - th, y1 - len, x1, y1, c);
    }

    private static void ring(class_332 ctx, int x1, int y1, int x2, int y2, int c) {
        // Four 1 px edges lie inside x1..x2 and y1..y2, with the end coordinates exclusive.
        ctx.method_25294(x1, y1, x2, y1 + 1, c);
        ctx.method_25294(x1, y2 - 1, x2, y2, c);
        ctx.method_25294(x1, y1, x1 + 1, y2, c);
        ctx.method_25294(x2 - 1, y1, x2, y2, c);
    }
}

package dev.weldera.aurora.gui;

import net.minecraft.class_332;

/**
 * Shared HUD panel body.
 */
public final class HudStyle {
    private HudStyle() {}

    /** Translucent dark body colour. */
    public static final int BODY = 0x640C0C0C;
    /**
     * Corner radius for every panel body.
     */
    public static final int RADIUS = 5;

    /** One HUD body; accentArgb is not used. */
    public static void panel(class_332 ctx, int x, int y, int w, int h, int accentArgb) {
        // Nothing is drawn for empty or negative sizes.
        if (w <= 0 || h <= 0) return;
        Round.rect(ctx, x, y, w, h, RADIUS, BODY);
    }

    /** Just the outline. */
    private static void rim(class_332 ctx, int x, int y, int w, int h, int c) {
        // Straight segments inside the rounded corners.
        int r = Math.min(RADIUS, Math.min(w, h) / 2);
        ctx.method_25294(x + r, y, x + w - r, y + 1, c);
        ctx.method_25294(x + r, y + h - 1, x + w - r, y + h, c);
        ctx.method_25294(x, y + r, x + 1, y + h - r, c);
        ctx.method_25294(x + w - 1, y + r, x + w, y + h - r, c);
    }
}

/*
 * Shows a top-right "update ready" bar while Updater.ready is non-empty and the bar has not been
 * dismissed, and handles clicks on its two buttons. Each render recomputes the bar's layout and
 * stores the button positions in static fields, which click reads later, so hits are tested
 * against the last drawn frame. While a screen is open, render only draws when called through
 * renderOverScreen, so the bar is not drawn twice in one frame.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.util.Updater;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** top-right "update ready" bar with restart / dismiss buttons + click handling */
public final class UpdatePrompt {
    private UpdatePrompt() {}

    /**
     * Once set, this hides the bar, and no member here clears it.
     */
    private static boolean ignored = false;

    private static final int TOP = 8, HEIGHT = 34;
    /**
     * These are written by render and read by click. Until the first render they are all 0, so
     * click depends on render having run.
     */
    private static int x, y, w, h, tickX, crossX, btnY, btnSize;
    private static boolean fromScreen = false; // HUD pass vs from-inside-screen pass

    public static void ignore() { ignored = true; }

    public static boolean visible() { return !Updater.ready.isEmpty() && !ignored; }

    /** top gap to reserve while the bar shows */
    public static int reservedTop() { return visible() ? TOP + HEIGHT + 4 : 0; }

    /** draw from inside an open screen's render pass */
    public static void renderOverScreen(class_332 ctx, int screenW) {
        fromScreen = true;
        // finally resets the flag even if render throws, so a later HUD pass is not treated as a
        // screen pass.
        try { render(ctx, screenW); } finally { fromScreen = false; }
    }

    public static void render(class_332 ctx, int screenW) {
        if (!visible()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null && !fromScreen) return; // inside a screen, renderOverScreen draws it (no doubles)
        class_327 tr = mc.field_1772;
        String title = "Aurora update ready", sub = "Restart to apply";
        btnSize = 16;
        int pad = 8, gap = 6;
        int textW = Math.max(tr.method_1727(title), tr.method_1727(sub));
        // The width is 8 padding + widest text + 6 + two 16 px buttons with a 6 px gap between
        // them + 8 padding. A 100 px text gives 160 px.
        w = pad + textW + gap + btnSize * 2 + gap + pad;
        h = HEIGHT;
        // The right edge sits TOP (8 px) from the screen edge, matching the top margin.
        x = screenW - w - TOP;
        y = TOP;

        Round.rect(ctx, x, y, w, h, 6, Theme.alpha(0xFF000000, 190));
        Round.framed(ctx, x, y, w, h, 6, 0, Theme.alpha(Theme.ACCENT, 140));

        ctx.method_51433(tr, title, x + pad, y + 7, Theme.TEXT, false);
        ctx.method_51433(tr, sub, x + pad, y + 19, Theme.alpha(Theme.TEXT_MUTE, 200), false);

        // The buttons are centred vertically: (34 - 16) / 2 = 9, so they start 9 px below the
        // bar's top.
        btnY = y + (h - btnSize) / 2;
        crossX = x + w - pad - btnSize;
        // The cross sits at the far right, and the tick is one button plus a gap to its left.
        tickX = crossX - gap - btnSize;

        Round.rect(ctx, tickX, btnY, btnSize, btnSize, 4, Theme.alpha(Theme.ACCENT, 120));
        tick(ctx, tickX + btnSize / 2, btnY + btnSize / 2);
        Round.rect(ctx, crossX, btnY, btnSize, btnSize, 4, Theme.alpha(0xFFFFFFFF, 30));
        cross(ctx, crossX + btnSize / 2, btnY + btnSize / 2);
    }

    private static void tick(class_332 ctx, int cx, int cy) {
        // The tick is a 3-step stroke going down-right, then a 5-step stroke going up-right. Each
        // step is a 1 px wide, 2 px tall fill.
        for (int i = 0; i < 3; i++) ctx.method_25294(cx - 4 + i, cy + i - 1, cx - 3 + i, cy + i + 1, Theme.TEXT);
        for (int i = 0; i < 5; i++) ctx.method_25294(cx - 1 + i, cy + 1 - i, cx + i, cy + 3 - i, Theme.TEXT);
    }

    private static void cross(class_332 ctx, int cx, int cy) {
        // The cross is two diagonals of seven 1x1 pixels each, crossing at the centre.
        for (int i = -3; i <= 3; i++) {
            ctx.method_25294(cx + i, cy + i, cx + i + 1, cy + i + 1, Theme.TEXT_SUB);
            ctx.method_25294(cx + i, cy - i, cx + i + 1, cy - i + 1, Theme.TEXT_SUB);
        }
    }

    public static boolean click(double mx, double my) {
        if (!visible()) return false;
        // Both buttons share btnY, so the vertical range is checked once. All bounds are
        // inclusive.
        if (my < btnY || my > btnY + btnSize) return false;
        // The tick button calls method_1592 on the class_310 instance and consumes the click.
        if (mx >= tickX && mx <= tickX + btnSize) { class_310.method_1551().method_1592(); return true; }
        // The cross button sets ignored. The bar then hides, and later clicks return false at the
        // visible check.
        if (mx >= crossX && mx <= crossX + btnSize) { ignored = true; return true; }
        return false;
    }
}

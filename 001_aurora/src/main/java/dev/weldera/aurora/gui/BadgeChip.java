package dev.weldera.aurora.gui;

import dev.weldera.aurora.social.Badges;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The shared profile-badge chip: label fit to width and ellipsized if it would
 * overflow, in the badge's own hue, on a glass backing.
 */
final class BadgeChip {

    private BadgeChip() {
    }

    /**
     * @param label short face
     * @param sub optional second line ("" = one-line)
     * @param overlay paint over a backdrop vs. inside a surface
     */
    static void draw(class_332 ctx, class_327 tr, int x, int y, int w, int h,
            String id, String label, String sub, boolean off, float hover, boolean overlay) {
        // The hue comes from the badge id and is used for the tint, border and label.
        int c = Badges.color(id);
        int r = 6;
        if (overlay) {
            // An off badge gets a zero tint, so the backing shows no hue.
            GlassFallback.surfaceInto(ctx, x, y, w, h, r, 0xE0161B2C, off ? 0 : Theme.alpha(c, 30), hover, 13, 24);
        } else {
            Glass.tile(ctx, x, y, w, h, r, Glass.CARD, Theme.mix(0x14FFFFFF, 0x24FFFFFF, hover), hover);
            if (!off) {
                // Hover 0 gives tint alpha 28 and hover 1 gives 52.
                Round.rect(ctx, x, y, w, h, r, Theme.alpha(c, Math.round(28.0f + 24.0f * hover)));
            }
        }
        Round.framed(ctx, x, y, w, h, r, 0,
                off ? 0x24FFFFFF : Theme.alpha(c, Math.round(120.0f + 70.0f * hover)));
        int cx = x + w / 2;
        // sub must be non-null; an empty string selects the one-line layout.
        boolean tall = !sub.isEmpty();
        // Text is fit to w − 8, which leaves 4 px on each side.
        ctx.method_25300(tr, fit(tr, label, w - 8), cx, tall ? y + h / 2 - 9 : y + (h - 8) / 2,
                off ? 0xFF8A90A6 : c);
        if (tall) {
            ctx.method_25300(tr, fit(tr, sub, w - 8), cx, y + h / 2 + 2, 0xFF8A90A6);
        }
    }

    private static String fit(class_327 tr, String s, int max) {
        if (tr.method_1727(s) <= max) {
            return s;
        }
        // The ellipsis width is reserved first. When max is narrower than the ellipsis, only "…"
        // comes back.
        return tr.method_27523(s, Math.max(0, max - tr.method_1727("…"))) + "…";
    }
}

package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.util.SkinFetcher;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/** The top-right chips: profile and "what's new". */
public final class HeaderChips {
    /** Height of both chips. */
    private static final int H = 22;

    private HeaderChips() {}

    /** Where the two chips were drawn this frame, for {@link #click}. */
    public record Hit(int px, int py, int pw, int ph, int vx, int vy, int vw, int vh) {
        /** @return true if the profile chip is under this point */
        public boolean profile(double mx, double my) {
            // Edges count as inside, so a chip pw wide answers for pw + 1 columns. The hover tests
            // in render use the same bounds, so the highlight and the click always agree.
            return mx >= px && mx <= px + pw && my >= py && my <= py + ph;
        }

        /** @return true if the "what's new" chip is under this point */
        public boolean changelog(double mx, double my) {
            return mx >= vx && mx <= vx + vw && my >= vy && my <= vy + vh;
        }

        /**
         * Zero-size chips at the origin. Because the tests are inclusive, only the exact point (0,
         * 0) still hits them.
         */
        static Hit none() {
            return new Hit(0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /** Draws the chips and returns where they ended up; pass that to {@link #click}. */
    public static Hit render(class_332 ctx, class_327 tr, int winX, int winY,
                             int w, int rightBound, int mouseX, int mouseY) {
        class_310 mc = class_310.method_1551();

        // ---- "what's new" chip, rightmost ----
        String who = mc.method_1548() == null ? "Profile" : mc.method_1548().method_1676();
        String ver = CosmeticsSync.myVersion();
        String vlabel = ver.isEmpty() ? "What's new" : ver;
        int vw = tr.method_1727(vlabel) + 16;
        // Laid out right to left, this chip ends 8 px short of rightBound. For example, a 40 px
        // label gives vw 56 and vx rightBound - 64.
        int vx = rightBound - 8 - vw;
        int vy = winY + 11;
        boolean vhov = mouseX >= vx && mouseX <= vx + vw && mouseY >= vy && mouseY <= vy + H;
        Glass.tile(ctx, vx, vy, vw, H, 6, Glass.CARD, vhov ? 0x24FFFFFF : 0x14FFFFFF, vhov ? 1f : 0f);
        ctx.method_25300(tr, vlabel, vx + vw / 2, vy + 7, vhov ? 0xFFEDEFF7 : 0xFF8A90A6);

        // ---- profile chip, to the left of it ----
        int face = 14;
        // With a 30 px name, pw is 14 + 8 + 30 + 20 = 72. The face sits at px + 5, the name at px
        // + 25 and the arrow at px + pw - 11.
        int pw = face + 8 + tr.method_1727(who) + 20;
        // This depends on vx, so the version chip has to be measured first. It leaves an 8 px gap
        // between the chips.
        int px = vx - 8 - pw;
        int py = winY + 11;

        boolean hov = mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + H;
        Glass.tile(ctx, px, py, pw, H, 6, Glass.CARD, hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);

        // The player's face; no skin yet -> a flat placeholder square.
        class_8685 skin = mc.method_1548() == null ? null : SkinFetcher.skinFor(mc.method_1548().method_44717());
        // Null both with no session and while no skin is available yet.
        if (skin != null) {
            class_7532.method_52722(ctx, skin, px + 5, py + 4, face);
        } else {
            dev.weldera.aurora.gui.Round.rect(ctx, px + 5, py + 4, face, face, 4, Theme.alpha(0xFFB794F6, 90));
        }

        ctx.method_51433(tr, who, px + 5 + face + 6, py + 7, hov ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
        ctx.method_51433(tr, "\u203a", px + pw - 11, py + 7, 0xFF8A90A6, false);

        return new Hit(px, py, pw, H, vx, vy, vw, H);
    }

    /** Acts on whichever chip was under the pointer. @return true if one was */
    public static boolean click(Hit hit, class_437 from, double mx, double my) {
        // No chips were drawn, so the click is left to the caller.
        if (hit == null) return false;
        class_310 mc = class_310.method_1551();
        if (hit.changelog(mx, my)) {
            mc.method_1507(new ChangelogScreen(from));
            return true;
        }
        if (hit.profile(mx, my)) {
            mc.method_1507(new PlayerProfileScreen(from));
            return true;
        }
        return false;
    }
}

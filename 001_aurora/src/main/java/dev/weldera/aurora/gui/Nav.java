package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.social.Social;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class Nav {
    private Nav() {}

    public static final int H = 0;
    private static final int CHIP = 22;
    private static final int GAP = 4;

    public enum Dest {
        MODULES("Modules"), COSMETICS("Cosmetics"), PROFILES("Profiles"), SOCIAL("Social"),
        ACCOUNTS("Accounts"), ADMIN("Admin"), CREATOR("Creator");
        public final String label;
        Dest(String l) { label = l; }
    }

    // Admin is shown to admins or admin-capable users; Creator to admins or creators.
    private static List<Dest> visible() {
        List<Dest> out = new ArrayList<>();
        // Slot order follows the enum's declaration order. Slot indices used for the pill slide
        // depend on this order.
        for (Dest d : Dest.values()) {
            if (d == Dest.ADMIN && !(Cosmetics.isAdmin() || Cosmetics.isAdminCapable())) continue;
            if (d == Dest.CREATOR && !(Cosmetics.isAdmin() || Cosmetics.isCreator())) continue;
            out.add(d);
        }
        return out;
    }

    /** total width of the icon rail */
    public static int width() {
        int n = visible().size();
        // With n visible chips this is n*22 + (n-1)*4, so all seven give 178 and the five
        // always-visible ones give 126. n is never below five because only Admin and Creator are
        // filtered out.
        return n * CHIP + (n - 1) * GAP;
    }

    /** hit rect of one nav chip, rebuilt on each render */
    private record Hit(int x, int y, int w, int h, Dest d) {
        /**
         * Edges are inclusive, so each chip covers 23 pixels on each axis. Neighbouring chips stay
         * apart because of the gap.
         */
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private static final List<Hit> HITS = new ArrayList<>();

    private static int lastIndex;            // current slot from the last render

    public static void render(class_332 ctx, class_327 tr, int rightX, int centerY, Dest current, int mx, int my) {
        HITS.clear();
        List<Dest> vis = visible();
        int y = centerY - CHIP / 2;
        // Right-aligns the rail so the last chip ends exactly at rightX.
        int startX = rightX - vis.size() * CHIP - (vis.size() - 1) * GAP;
        lastLeft = startX;
        // A current destination that is not visible gives -1, which is clamped to slot 0. The pill
        // is then skipped by the contains check below.
        int sel = Math.max(0, vis.indexOf(current));
        lastIndex = sel;

        // after a switch, the selected pill slides from its previous slot to the new one
        // over the easing window
        float t = Chrome.switchEase();
        float selPos = sel;
        // The pill slides only while the target set by open() is still the selected slot.
        // Otherwise the slide is dropped. For example, going from slot 0 to slot 3 at t=0.5 puts
        // the pill at 1.5, which is startX + 39.
        if (pillFrom >= 0 && pillTo == sel && t < 1f) selPos = pillFrom + (pillTo - pillFrom) * t;
        else pillFrom = -1;

        // selected pill, drawn at its sliding position
        if (vis.contains(current)) {
            int slideX = Math.round(startX + selPos * (CHIP + GAP));
            Glass.tile(ctx, slideX, y, CHIP, CHIP, 6, Glass.CARD_ON, Theme.alpha(0xFFB794F6, 60), 1f);
        }
        for (int i = 0; i < vis.size(); i++) {
            Dest d = vis.get(i);
            // This stride must equal CHIP + GAP as used for the pill and width(), or chips and
            // pill drift apart.
            int cx = startX + i * (CHIP + 4);
            boolean on = d == current;
            // eased hover fades in the chip fill and brightens the icon
            boolean hon = mx >= cx && mx <= cx + CHIP && my >= y && my <= y + CHIP;
            float rh = Anim.to("nav#" + d.name(), hon ? 1f : 0f, 26f);
            if (!on) Glass.tile(ctx, cx, y, CHIP, CHIP, 6,
                Glass.CARD, Theme.mix(0x14FFFFFF, 0x24FFFFFF, rh), rh);
            int col = on ? 0xFFEDEFF7 : Theme.mix(0xFF9AA0B4, 0xFFEDEFF7, rh);
            icon(ctx, d, cx + CHIP / 2, y + CHIP / 2, col);
            // click() and hovered() only see these rects from the last render. Before the first
            // render, click() returns false and hovered() returns null.
            HITS.add(new Hit(cx, y, CHIP, CHIP, d));
        }
    }

    /** crisp geometric icons drawn from primitives */
    private static void icon(class_332 ctx, Dest d, int cx, int cy, int col) {
        switch (d) {
            case MODULES -> { // 2x2 grid of tiles
                Round.rect(ctx, cx - 5, cy - 5, 4, 4, 1, col); Round.rect(ctx, cx + 1, cy - 5, 4, 4, 1, col);
                Round.rect(ctx, cx - 5, cy + 1, 4, 4, 1, col); Round.rect(ctx, cx + 1, cy + 1, 4, 4, 1, col);
            }
            case COSMETICS -> { // helm-like silhouette
                ctx.method_25294(cx - 5, cy - 6, cx + 5, cy - 4, col);             // brim
                Round.rect(ctx, cx - 4, cy - 4, 8, 9, 2, col);                      // dome
                ctx.method_25294(cx - 2, cy + 5, cx + 2, cy + 6, col);              // chin
            }
            case PROFILES -> { // three preset rows
                Round.rect(ctx, cx - 5, cy - 5, 10, 3, 1, col);
                Round.rect(ctx, cx - 5, cy - 1, 10, 3, 1, col);
                Round.rect(ctx, cx - 5, cy + 3, 10, 3, 1, col);
            }
            case SOCIAL -> { // envelope glyph; badge when unread
                Round.rect(ctx, cx - 6, cy - 4, 12, 9, 2, col);                              // card
                ctx.method_25294(cx - 4, cy - 2, cx + 4, cy - 1, 0xFF11131E);              // flap
                ctx.method_25294(cx - 3, cy - 1, cx + 3, cy, 0xFF11131E);
                ctx.method_25294(cx - 1, cy, cx + 1, cy + 1, 0xFF11131E);
                // unread badge on the card's top-right corner: dark ring with an accent pip
                if (Social.unread() > 0) {
                    Round.rect(ctx, cx + 1, cy - 8, 8, 8, 3, 0xFF11131E);                   // dark ring
                    Round.rect(ctx, cx + 2, cy - 7, 6, 6, 2, 0xFFB794F6);                   // accent pip
                }
            }
            case ACCOUNTS -> { // swap glyph: two opposed bars with end ticks
                ctx.method_25294(cx - 5, cy - 3, cx + 3, cy - 2, col); // upper bar
                ctx.method_25294(cx + 1, cy - 5, cx + 2, cy - 1, col); // upper tick
                ctx.method_25294(cx - 3, cy + 2, cx + 5, cy + 3, col); // lower bar
                ctx.method_25294(cx - 3, cy + 1, cx - 2, cy + 5, col); // lower tick
            }
            case ADMIN -> { // key: round bow, shaft and two teeth
                Round.rect(ctx, cx - 6, cy - 3, 6, 6, 2, col);
                ctx.method_25294(cx, cy - 1, cx + 6, cy + 1, col);
                ctx.method_25294(cx + 2, cy + 1, cx + 3, cy + 4, col);
                ctx.method_25294(cx + 5, cy + 1, cx + 6, cy + 3, col);
            }
            case CREATOR -> { // brush: handle, ferrule and rounded tip
                ctx.method_25294(cx + 1, cy - 6, cx + 3, cy - 1, col);
                ctx.method_25294(cx, cy - 1, cx + 4, cy + 1, col);
                Round.rect(ctx, cx - 1, cy + 1, 6, 5, 2, col);
            }
        }
    }

    public static boolean click(double mx, double my, Dest current) {
        for (Hit h : HITS) {
            if (!h.has(mx, my)) continue;
            // Clicking the chip that is already current still consumes the click, but it does not
            // reopen the screen.
            if (h.d() != current) open(h.d());
            return true;                        // click consumed
        }
        return false;
    }

    /** label of the nav destination under the cursor (tooltip), else null */
    public static String hovered(double mx, double my) {
        for (Hit h : HITS) if (h.has(mx, my)) return h.d().label;
        return null;
    }

    /**
     * Stays at Integer.MAX_VALUE until the first render.
     */
    private static int lastLeft = Integer.MAX_VALUE;
    /** left x of the rail recorded at the last render */
    public static int leftEdge() { return lastLeft; }

    private static int pillFrom = -1, pillTo = -1;
    public static void open(Dest dest) {
        class_310 mc = class_310.method_1551();
        // This is -1 for a destination that is not visible. pillTo then never matches a slot, so
        // no slide is drawn.
        int to = visible().indexOf(dest);
        Chrome.markSwitch(to - lastIndex);      // direction for the slide
        pillFrom = lastIndex; pillTo = to;
        // An open AuroraScreen is reused as the parent. Modules switches straight to that parent
        // rather than to a new screen.
        class_437 parent = mc.field_1755 instanceof AuroraScreen s ? s : new AuroraScreen();
        switch (dest) {
            case MODULES -> mc.method_1507(parent);
            case COSMETICS -> mc.method_1507(new CosmeticsScreen(parent));
            case PROFILES -> mc.method_1507(new PresetsScreen(parent));
            case SOCIAL -> mc.method_1507(new SocialScreen(parent));
            case ACCOUNTS -> mc.method_1507(new AccountsScreen(parent));
            case ADMIN -> mc.method_1507(new AdminScreen(parent));
            case CREATOR -> mc.method_1507(new AdminCreatorScreen(parent));
        }
    }
}

/*
 * Shows a centred, scrollable window listing the releases from CosmeticsSync, with the entry whose
 * version equals CosmeticsSync.myVersion() tagged and long notes folded. Each frame the render
 * method rereads the window size from Theme and centres it in HudScale's virtual space. It draws
 * the header and back button, then hands off to renderList. renderList measures every entry with
 * entryHeight, clamps and eases the scroll, draws the visible entries inside a clip and records
 * their click boxes in entryHits. The click handler tests backRect and entryHits as they were left
 * by the last drawn frame, in the same virtual coordinates.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.CosmeticsSync;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The release log. It lists the published releases with the build you're on
 * marked, and the list scrolls smoothly towards its target offset.
 */
public final class ChangelogScreen extends class_437 implements GlassScreen {
    /**
     * Built from the current W and H, which the render method refreshes each frame, so a size
     * change in Theme is reported here after the next draw.
     */
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }


    private static final int RAD = 12;
    /**
     * Not final: reassigned from Theme at the start of every frame so the window follows size
     * changes.
     */
    private int W = Theme.winW(), H = Theme.winH();
    private static final int PAD = 16;
    /**
     * Formats release times in the machine's default time zone, day first with a short month name.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault());

    private record Rect(int x, int y, int w, int h) {
        /**
         * Edges count as inside, so a box at x with width 22 accepts mouse x from x through x + 22
         * inclusive.
         */
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private Rect backRect = new Rect(0, 0, 0, 0);

    private final class_437 parent;
    private int winX, winY;
    private long openedAt;
    private float scroll, scrollTarget;
    private int maxScroll;

    public ChangelogScreen(class_437 parent) {
        super(class_2561.method_43470("Changelog"));
        this.parent = parent;
    }

    /**
     * Asks CosmeticsSync to fetch releases; while releases() is empty the list shows its
     * placeholder text instead.
     */
    @Override protected void method_25426() { CosmeticsSync.fetchReleases(); }
    @Override public boolean method_25421() { return false; }

    /**
     * Converts a GUI coordinate into the virtual space set up by HudScale.push, so mouse positions
     * line up with the layout drawn there.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int guiMx, int guiMy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = Theme.winW(); H = Theme.winH();
        int mx = (int) v(guiMx), my = (int) v(guiMy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        // openedAt stays zero until the first drawn frame, so the entrance animation is timed from
        // the first draw rather than from construction.
        if (openedAt == 0L) openedAt = System.nanoTime();
        // The result must reach Chrome.end before HudScale.pop, so the pose Chrome may push is
        // removed before the scale pose.
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);
        Glass.panel(ctx, winX, winY, W, H, RAD,
                0x9E10131F, 0x24FFFFFF);
        // back arrow
        int bs = 22;
        // Rebuilt every frame; clicks are tested against the box from the most recent draw.
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7,
                Glass.CARD, bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
        ctx.method_51433(this.field_22793, "What's new", winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);
        String mine = CosmeticsSync.myVersion();
        if (!mine.isEmpty()) {
            String cur = "You are on " + mine;
            ctx.method_51433(this.field_22793, cur,
                    winX + W - PAD - this.field_22793.method_1727(cur), winY + 18, 0xFF8A90A6, false);
        }
        renderList(ctx, mx, my);
        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderList(class_332 ctx, int mx, int my) {
        // The list well spans the window width minus PAD on both sides, from 46 px below the
        // window top to PAD above its bottom.
        int x = winX + PAD, w = W - PAD * 2;
        int top = winY + 46, bottom = winY + H - PAD;
        Glass.of(ctx).rect(x, top, w, bottom - top).radius(12).style(Glass.WELL).submit();
        if (!Glass.available()) Round.rect(ctx, x, top, w, bottom - top, 12, 0x1F0A0C15);
        Round.framed(ctx, x, top, w, bottom - top, 12, 0x00000000, 0x24FFFFFF);

        var rel = CosmeticsSync.releases();
        if (rel.isEmpty()) {
            ctx.method_25300(this.field_22793, "Nothing published yet.", x + w / 2,
                    top + (bottom - top) / 2 - 8, 0xFF8A90A6);
            ctx.method_25300(this.field_22793, "Releases show up here once a build is pushed with a name.",
                    x + w / 2, top + (bottom - top) / 2 + 4,
                    Theme.alpha(0xFF8A90A6, 150));
            // With maxScroll at zero the scrollbar is skipped and wheel input keeps scrollTarget
            // at 0.
            maxScroll = 0;
            return;
        }
        String mine = CosmeticsSync.myVersion();
        int px = x + 16, pw = w - 32;
        int contentH = 0;
        // The whole feed is measured before anything is drawn; with a 300 px well and 400 px of
        // entries, maxScroll is 400 - (300 - 20) = 120.
        for (var r : rel) contentH += entryHeight(r, pw);
        maxScroll = Math.max(0, contentH - (bottom - top - 20));
        // Reclamped every frame because folding an entry can shrink maxScroll below a target set
        // earlier.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        // Closes 35% of the remaining gap per frame: heading from 0 to 100 the offset goes 35,
        // then 57.75, and so on, and snaps once within half a pixel.
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;
        // Cleared before refilling, so boxes of entries that have scrolled out of view stop being
        // clickable.
        entryHits.clear();
        Round.clipRows(ctx, x, top, x + w, bottom);
        // Content starts 12 px below the well's top and moves up by the eased offset.
        int y = top + 12 - (int) scroll;
        for (var r : rel) {
            int h = entryHeight(r, pw);
            // Only entries on screen are drawn and made clickable.
            if (y + h >= top && y <= bottom) drawEntry(ctx, r, px, y, pw, r.version().equals(mine));
            // The box covers the entry's full height, so clicking its header, notes or the
            // more-lines row all toggle it; the version string identifies which one.
            if (y + h >= top && y <= bottom) entryHits.add(new Object[] { px, y, pw, h, r.version() });
            y += h;
        }
        ctx.method_44380();
        if (maxScroll > 0) {
            int trackH = bottom - top - 20;
            // Bar length is the visible share of the track, at least 24 px: with trackH 280 and
            // contentH 400, barH = 280 * 280 / 400 = 196.
            int barH = Math.max(24, (int) ((float) trackH * trackH / contentH));
            // The bar travels over the spare track in proportion to scroll: with the numbers above
            // and scroll 60 of 120, it sits 84 * 0.5 = 42 px down.
            int barY = top + 10 + Math.round((trackH - barH) * (scroll / maxScroll));
            Round.rect(ctx, x + w - 7, top + 10, 3, trackH, 1, Theme.alpha(0xFFFFFFFF, 30));
            Round.rect(ctx, x + w - 7, barY, 3, barH, 1, Theme.alpha(0xFFFFFFFF, 120));
        }
    }

    /** Which entry is expanded. Long releases show only their first lines
     *  until tapped. Tap a folded entry to open it. */
    private String expanded = "";
    /**
     * A folded entry shows this many note lines plus one row counting the rest.
     */
    private static final int COLLAPSED_ROWS = 2;
    /** Click targets recorded during the last frame: {x,y,w,h,version}. */
    private final java.util.List<Object[]> entryHits = new java.util.ArrayList<>();

    /** Height of one changelog entry, so scrolling can measure the whole feed
     *  before any of it is drawn. */
    private int entryHeight(CosmeticsSync.Release r, int w) {
        // At least one row, so an entry with no notes still has room for its placeholder line.
        int lines = Math.max(1, wrap(r.notes(), w - 12).size());
        if (!r.version().equals(expanded)) lines = Math.min(lines, COLLAPSED_ROWS + 1);
        // An open long entry shows every note line plus the "Show less" row.
        else if (lines > COLLAPSED_ROWS) lines++;
        // Fixed 38 px for the header line and spacing, plus 11 px per row: five note lines folded
        // give 3 rows, 26 + 33 + 12 = 71; opened they give 6 rows, 104.
        return 26 + lines * 11 + 12;
    }

    private void drawEntry(class_332 ctx, CosmeticsSync.Release r,
                           int x, int y, int w, boolean current) {
        ctx.method_51433(this.field_22793, r.version(), x, y, current ? 0xFFB794F6 : 0xFFEDEFF7, false);
        int vw = this.field_22793.method_1727(r.version());
        if (current) {
            String tag = "yours";
            int tw = this.field_22793.method_1727(tag) + 10;
            Round.rect(ctx, x + vw + 8, y - 2, tw, 12, 4, Theme.alpha(0xFFB794F6, 40));
            Round.framed(ctx, x + vw + 8, y - 2, tw, 12, 4, 0x00000000,
                    Theme.alpha(0xFFB794F6, 120));
            ctx.method_51433(this.field_22793, tag, x + vw + 13, y, 0xFFB794F6, false);
        }
        // A time of zero or less leaves the date off.
        if (r.at() > 0) {
            String when = WHEN.format(Instant.ofEpochSecond(r.at()));
            ctx.method_51433(this.field_22793, when, x + w - this.field_22793.method_1727(when), y, 0xFF8A90A6, false);
        }
        int ny = y + 16;
        List<String> lines = wrap(r.notes(), w - 12);
        if (lines.isEmpty()) {
            ctx.method_51433(this.field_22793, "No notes for this one.", x + 6, ny,
                    Theme.alpha(0xFF8A90A6, 150), false);
            ny += 11;
        }
        boolean open = r.version().equals(expanded);
        // Must agree with entryHeight's row count, or entries overlap or leave gaps while
        // scrolling.
        int shown = open ? lines.size() : Math.min(lines.size(), COLLAPSED_ROWS);
        for (int i = 0; i < shown; i++) {
            ctx.method_51433(this.field_22793, lines.get(i), x + 6, ny, 0xFF9AA0B4, false);
            ny += 11;
        }
        if (lines.size() > COLLAPSED_ROWS) {
            // Five wrapped note lines folded read "3 more lines".
            String more = open ? "Show less" : (lines.size() - COLLAPSED_ROWS) + " more lines";
            ctx.method_51433(this.field_22793, more, x + 6, ny, 0xFFB794F6, false);
            ny += 11;
        }
        Round.rect(ctx, x, ny + 5, w, 1, 0, Theme.alpha(0xFFFFFFFF, 16));
    }

    /**
     * Greedy wrap by measured pixel width. Each newline starts a new paragraph, and words join a
     * line while it still fits. A word wider than width stays alone on its own line rather than
     * being split. Null or blank text gives an empty list.
     */
    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        for (String para : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                String probe = line.isEmpty() ? word : line + " " + word;
                // The !line.isEmpty() check guarantees the first word of a line is always placed,
                // even when it alone exceeds width.
                if (this.field_22793.method_1727(probe) > width && !line.isEmpty()) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(probe);
            }
            if (!line.isEmpty()) out.add(line.toString());
        }
        return out;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Mouse coordinates are converted to virtual space to match the boxes recorded during
        // drawing.
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        // The back button is tested before the entries.
        if (backRect.has(mx, my)) { method_25419(); return true; }
        // Clicking an entry toggles whether it is spelled out. Only one
        // stays open at a time.
        for (Object[] hit : entryHits) {
            int hx = (int) hit[0], hy = (int) hit[1], hw = (int) hit[2], hh = (int) hit[3];
            if (mx < hx || mx > hx + hw || my < hy || my > hy + hh) continue;
            String version = (String) hit[4];
            // Only one version is stored, so opening an entry folds the previously open one, and
            // clicking the open entry folds it.
            expanded = version.equals(expanded) ? "" : version;
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // Each wheel step moves the target 26 px, and a positive vAmount moves it back toward the
        // top; it is clamped to the maxScroll from the last frame.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vAmount * 26f));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape leaves the same way as the back button.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(input);
    }

    /**
     * Shows the parent screen again; both the back button and Escape go through here.
     */
    @Override
    public void method_25419() { this.field_22787.method_1507(parent); }
}

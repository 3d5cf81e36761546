/*
 * Shows kept stories as a scrollable four-column grid of portrait tiles and lets the user delete
 * one with two clicks. The constructor asks Stories to pull memories, and each frame reads
 * Stories.memories() again, so the grid picks up changes to that list. Rendering lays out tiles,
 * draws each picture scaled to fit, and records delete-button rectangles that the click handler
 * tests. The armed id carries the pending deletion from one click to the next. The back button and
 * key 256 both return to the parent screen.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.social.Clips;
import dev.weldera.aurora.social.Stories;
import dev.weldera.aurora.social.StoryMedia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Grid of kept stories: stills show their picture, clips their thumbnail. A
 * memory is deleted with a second, confirming click.
 */
public final class MemoriesScreen extends class_437 implements GlassScreen {

    private final class_437 parent;
    private static final int PAD = 16, RAD = 12;
    /**
     * Recomputed from the theme every frame.
     */
    private int W = Theme.winW(), H = Theme.winH();
    private int winX, winY;

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * A zero-size placeholder until the first frame sets the real button.
     */
    private Rect backRect = new Rect(0, 0, 0, 0);
    /**
     * Each entry is {Rect, Memory}; only tiles whose delete button is drawn (hovered or armed) get
     * one.
     */
    private final List<Object[]> hits = new ArrayList<>();
    /**
     * Id of the memory whose next delete click removes it; null when none is pending.
     */
    private String armed;
    private float scroll, scrollTarget;
    private int maxScroll;

    public MemoriesScreen(class_437 parent) {
        super(class_2561.method_43470("Memories"));
        this.parent = parent;
        // The pull starts at construction; render reads the result each frame through memories().
        Stories.pullMemories();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private static double v(double gui) {
        return HudScale.toVirtual(gui);
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, this.field_22789, this.field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        int vw = HudScale.width(), vh = HudScale.height();
        W = Theme.winW();
        H = Theme.winH();
        winX = (vw - W) / 2;
        winY = (vh - H) / 2;
        int mx = (int) v(gmx), my = (int) v(gmy);
        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 6, Glass.CARD, bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, bh ? 0xFFEDEFF7 : 0xFF9AA0B4);
        ctx.method_51433(this.field_22793, "Memories", winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);

        List<Stories.Memory> all = Stories.memories();
        int top = winY + 46, bottom = winY + H - PAD;
        // With nothing to show, the hits are cleared so old buttons cannot be clicked, and the HUD
        // scale is popped before the early return.
        if (all.isEmpty()) {
            ctx.method_51433(this.field_22793, "Nothing kept yet", winX + PAD, top + 6, 0xFF8A90A6, false);
            ctx.method_51433(this.field_22793, "Open one of your own stories and press Keep.", winX + PAD, top + 20, Theme.alpha(0xFF8A90A6, 150), false);
            hits.clear();
            HudScale.pop(ctx);
            return;
        }

        int gap = 12;
        int cols = 4;
        int inner = W - PAD * 2;
        // With W of 480: inner = 448, tw = (448 - 36) / 4 = 103, and th rounds 144.2 to 144.
        int tw = (inner - gap * (cols - 1)) / cols;
        int th = Math.round(tw * 1.4f); // portrait tiles
        int rows = (all.size() + cols - 1) / cols;
        // Row heights plus the gaps between rows; 5 memories make 2 rows, 2 × 144 + 12 = 300.
        int contentH = rows * th + Math.max(0, rows - 1) * gap;
        maxScroll = Math.max(0, contentH - (bottom - top));
        // Clamped each frame because the memory list, and so maxScroll, can change.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll += (scrollTarget - scroll) * 0.35f;
        // Eases 35% of the way per frame and snaps when within half a pixel.
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        hits.clear();
        Round.clipRows(ctx, winX + PAD, top, winX + W - PAD, bottom);
        for (int i = 0; i < all.size(); i++) {
            Stories.Memory m = all.get(i);
            int tx = winX + PAD + (i % cols) * (tw + gap);
            int ty = top + (i / cols) * (th + gap) - Math.round(scroll);
            // Tiles entirely outside the view are skipped.
            if (ty > bottom || ty + th < top) continue;
            // Hover also requires the pointer inside the view band, so clipped parts of tiles do
            // not react.
            boolean hov = mx >= tx && mx <= tx + tw && my >= ty && my <= ty + th && my >= top && my <= bottom;
            Glass.tile(ctx, tx, ty, tw, th, 12, Glass.WELL, hov ? 0x24FFFFFF : Theme.alpha(0x1F0A0C15, 150), hov ? 1f : 0f);
            // A clip shows its thumbnail, a still the picture itself.
            StoryMedia.Picture pic = Clips.isClip(m.media()) ? Clips.thumbnail(m.media()) : Stories.picture(m.media());
            if (pic != null) {
                // Scales the picture to fit inside the tile with its aspect kept: 1920×1080 in
                // 103×144 uses 0.0536, giving 103×58 centred with a 43-pixel top offset.
                float fit = Math.min((float) tw / pic.width(), (float) th / pic.height());
                int dw = Math.max(1, Math.round(pic.width() * fit));
                int dh = Math.max(1, Math.round(pic.height() * fit));
                ctx.method_25290(class_10799.field_56883, pic.id(), tx + (tw - dw) / 2, ty + (th - dh) / 2,
                        0f, 0f, dw, dh, dw, dh);
            } else {
                // An ellipsis marks a tile when neither source returns a picture.
                ctx.method_25300(this.field_22793, "\u2026", tx + tw / 2, ty + th / 2 - 4, 0xFF8A90A6);
            }
            // Caption strip along the tile's bottom edge.
            if (!m.caption().isEmpty()) {
                Round.rect(ctx, tx, ty + th - 16, tw, 16, 0, Theme.alpha(0xFF000000, 120));
                ctx.method_51433(this.field_22793, trim(m.caption(), tw - 8), tx + 4, ty + th - 12, 0xFFEDEFF7, false);
            }
            // Matching by id keeps the armed state across frames while the memory stays in the
            // list.
            boolean isArmed = m.id().equals(armed);
            if (hov || isArmed) {
                String label = isArmed ? "Really?" : "Delete";
                int lw = this.field_22793.method_1727(label) + 10;
                int bx = tx + tw - lw - 4;
                Round.rect(ctx, bx, ty + 4, lw, 14, 4, Theme.alpha(0xFFE05C5C, isArmed ? 150 : 90));
                ctx.method_25300(this.field_22793, label, bx + lw / 2, ty + 7, 0xFFEDEFF7);
                hits.add(new Object[]{new Rect(bx, ty + 4, lw, 14), m});
            }
        }
        ctx.method_44380();
        HudScale.pop(ctx);
    }

    private String trim(String s, int max) {
        if (this.field_22793.method_1727(s) <= max) return s;
        // Cuts the caption to the width left after the ellipsis; Math.max keeps that width from
        // going negative.
        return this.field_22793.method_27523(s, Math.max(0, max - this.field_22793.method_1727("\u2026"))) + "\u2026";
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        // One wheel notch moves 24 pixels, clamped by the last layout's maxScroll.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vert * 24));
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) {
            method_25419();
            return true;
        }
        for (Object[] hit : hits) {
            if (((Rect) hit[0]).has(mx, my)) {
                Stories.Memory m = (Stories.Memory) hit[1];
                // A second click on the armed button deletes; a click on another tile's button
                // arms that tile instead.
                if (m.id().equals(armed)) {
                    Stories.deleteMemory(m.id(), null);
                    armed = null;
                } else {
                    armed = m.id();
                }
                return true;
            }
        }
        // A click anywhere outside a delete button cancels the pending deletion.
        armed = null;
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        this.field_22787.method_1507(parent);
    }
}

/*
 * Lets the player choose the emote for one wheel slot, clear the slot, or back out. Each frame
 * `method_25394` lays out the window and rebuilds the hit rectangles: back, search, preview stage,
 * apply, clear and the visible tiles. The click handler then tests against those rectangles, so
 * clicks always act on the previous frame's layout. The constructor remembers the emote already
 * playing and starts the slot's emote. `method_25419`, the exit used by Esc, back, apply and
 * clear, restores that emote and opens a fresh `EmoteWheelScreen`. Apply and clear write the slot
 * and save the config before closing.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * One wheel slot: pick which emote hangs on it, or clear it.
 *
 * <p>A searchable grid of emotes on the left, and a {@link Mannequin} preview on the right that
 * can be turned by dragging.
 */
public final class EmotePickerScreen extends class_437 implements GlassScreen {

    private static final int RAD = 12;
    private static final int PAD = 16;
    private static final int PREVIEW_W = 210;
    private static final int COL_GAP = 12;
    /**
     * `TILE_H` and `TILE_GAP` also size the strip left under the preview stage for the clear and
     * apply buttons.
     */
    private static final int TILE_H = 62;
    private static final int TILE_GAP = 8;
    private static final int COLS = 4;

    /**
     * Refreshed from `Theme` on every frame so the layout follows size changes; `glassGround`
     * reads these values, including before the first frame.
     */
    private int W = Theme.winW();
    private int H = Theme.winH();

    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    private final int slot;
    private int winX, winY;
    private long openedAt;
    private String query = "";
    private boolean searchFocused;
    private String picked;
    /** Turn of the preview mannequin; dragging the stage changes it. */
    private float spin = 28f;
    private boolean dragging;
    private double dragFrom;
    private float spinFrom;
    /**
     * `scroll` eases toward `scrollTarget` each frame; `maxScroll` is recomputed by `renderGrid`
     * and bounds the wheel handler.
     */
    private float scroll, scrollTarget;
    private int maxScroll;

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /**
     * Until the first frame lays them out, every hit rect is `NOWHERE`, which contains only the
     * point (0,0).
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);
    private Rect backRect = NOWHERE, searchRect = NOWHERE, applyRect = NOWHERE, clearRect = NOWHERE;
    private Rect previewRect = NOWHERE;
    /**
     * Each entry pairs the visible part of a tile's `Rect` with its emote id; rebuilt every frame
     * by `renderGrid`.
     */
    private final List<Object[]> tileHits = new ArrayList<>();

    public EmotePickerScreen(int slot) {
        super(class_2561.method_43470("Choose an emote"));
        this.slot = slot;
        // An empty string means nothing is on the slot; the render and click code test `isEmpty`
        // for that case.
        this.picked = Cosmetics.wheelSlot(slot);
        // Remember what was playing so closing can restore it, and play the slot's emote meanwhile.
        wasEmoting = Cosmetics.getOwnEmote();
        if (!picked.isEmpty()) Cosmetics.setOwnEmote(picked);
    }

    /** Does not pause the game. */
    @Override public boolean method_25421() { return false; }

    private static double v(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = Theme.winW();
        H = Theme.winH();
        // Pointer coordinates are moved into the same virtual space `HudScale.push` draws in, so
        // the hit tests match what is on screen.
        int mx = (int) v(gmx), my = (int) v(gmy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        // Set only on the first frame, so `Chrome.begin` measures its entry animation from when
        // the screen first drew.
        if (openedAt == 0L) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        // Back button: returns to the emote wheel, same as Esc.
        final int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD,
                bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        ctx.method_25300(field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
        ctx.method_51433(field_22793, "Wheel slot " + (slot + 1),
                winX + PAD + bs + 10, winY + PAD + 2, 0xFFEDEFF7, false);

        // Worked layout, assuming W is 600: `previewX` is `winX`+374 and `gridW` is 374−12−16 =
        // 346, so each of the four tiles is (346−24)/4 = 80 wide.
        int top = winY + 46;
        int bot = winY + H - PAD;
        int previewX = winX + W - PAD - PREVIEW_W;
        int gridX = winX + PAD;
        int gridW = (previewX - COL_GAP) - gridX;

        renderGrid(ctx, gridX, top, gridW, bot, mx, my);
        renderPreview(ctx, previewX, top, bot, mx, my);
        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderGrid(class_332 ctx, int x, int top, int w, int bot, int mx, int my) {
        // Cleared first so rects from an older scroll position or filter can never catch a click.
        tileHits.clear();
        searchRect = new Rect(x, top, w, 24);
        Glass.of(ctx).rect(x, top, w, 24).radius(6f).style(Glass.WELL)
                .focus(searchFocused ? 1f : 0f).submit();
        // Fallback fill for when the glass effect is not available, so the search well still
        // shows.
        if (!Glass.available()) Round.rect(ctx, x, top, w, 24, 6, 0x1F0A0C15);
        Round.framed(ctx, x, top, w, 24, 6, 0,
                searchFocused ? Theme.alpha(0xFFB794F6, 150) : 0x24FFFFFF);
        // The placeholder shows only while the query is empty and unfocused; when focused, a
        // trailing underscore acts as the caret.
        String shown = query.isEmpty() && !searchFocused ? "Search emotes" : query + (searchFocused ? "_" : "");
        ctx.method_51433(field_22793, shown, x + 9, top + 8,
                query.isEmpty() && !searchFocused ? 0xFF8A90A6 : 0xFFEDEFF7, false);

        int gy = top + 32;
        int avail = bot - gy;
        List<String> ids = visible();
        // With no matches, `tileHits` stays empty and `maxScroll` drops to 0, so the wheel cannot
        // scroll an empty grid.
        if (ids.isEmpty()) {
            ctx.method_25300(field_22793, "Nothing matches that.", x + w / 2, gy + 20, 0xFF8A90A6);
            maxScroll = 0;
            return;
        }

        int tileW = (w - TILE_GAP * (COLS - 1)) / COLS;
        // Rows are rounded up: 9 emotes give (9+3)/4 = 3 rows. Three rows take 3·70−8 = 202
        // pixels, so with `avail` at 150, `maxScroll` is 52.
        int rows = (ids.size() + COLS - 1) / COLS;
        maxScroll = Math.max(0, rows * (TILE_H + TILE_GAP) - TILE_GAP - avail);
        // Clamped here because a narrower filter can shrink the content below the current target.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        // Moves 35% of the remaining gap each frame and snaps once within half a pixel, so the
        // easing settles exactly.
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        // Tiles are clipped to the band between `gy` and `bot`, and that clip is closed after the
        // loop.
        Round.clipRows(ctx, x, gy, x + w, bot);
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            int tx = x + (i % COLS) * (tileW + TILE_GAP);
            int ty = gy + (i / COLS) * (TILE_H + TILE_GAP) - (int) scroll;
            // Tiles lying wholly above or below the band are skipped; partly visible ones are
            // still drawn and clipped.
            if (ty + TILE_H < gy || ty > bot) continue;

            boolean sel = id.equals(picked);
            // Hover also requires the pointer to be inside the band, so the clipped-off part of a
            // tile does not light it.
            boolean hov = mx >= tx && mx <= tx + tileW && my >= ty && my <= ty + TILE_H
                    && my >= gy && my <= bot;
            float t = Anim.to("pick#" + id, hov ? 1f : 0f, 26f);
            Glass.tile(ctx, tx, ty, tileW, TILE_H, 6, sel ? Glass.CARD_ON : Glass.CARD,
                    Theme.mix(0x14FFFFFF, 0x24FFFFFF, t), t);
            if (sel) Round.framed(ctx, tx, ty, tileW, TILE_H, 6, 0, Theme.alpha(0xFFB794F6, 170));

            // A small figure mid-pose beats a glyph: it says what the emote *does*, not what it is called.
            EmoteFigure.draw(ctx, tx + tileW / 2, ty + 20, id, sel ? 0xFFEDEFF7 : 0xFF9AA0B4);
            ctx.method_25300(field_22793, trim(labelOf(id), tileW - 6),
                    tx + tileW / 2, ty + TILE_H - 12, sel ? 0xFFEDEFF7 : 0xFF8A90A6);

            // The hit rect is cut to the visible band. For a tile whose top is 20 pixels above
            // `gy`, the rect starts at `gy` and is 62−20 = 42 tall.
            int vy = Math.max(ty, gy);
            int vb = Math.min(ty + TILE_H, bot);
            if (vb > vy) tileHits.add(new Object[] {new Rect(tx, vy, tileW, vb - vy), id});
        }
        ctx.method_44380();
    }

    private void renderPreview(class_332 ctx, int x, int top, int bot, int mx, int my) {
        Glass.tile(ctx, x, top, PREVIEW_W, bot - top, 12, Glass.CARD, 0x14FFFFFF, 0f);
        int px = x + 12;
        int pw = PREVIEW_W - 24;

        ctx.method_51433(field_22793,
                picked.isEmpty() ? "Nothing picked" : labelOf(picked), px, top + 12, 0xFFEDEFF7, false);

        int stageTop = top + 30;
        // Leaves 70 pixels below the stage, enough for the clear button, its gap and the apply
        // button.
        int stageH = bot - top - 30 - TILE_H - TILE_GAP;   // clear + apply sit below the stage
        previewRect = new Rect(px, stageTop, pw, stageH);
        // The stage sits in a recessed well so the figure reads as the thing being staged.
        Glass.of(ctx).rect(px, stageTop, pw, stageH).radius(6f).style(Glass.WELL).submit();
        if (!Glass.available()) Round.rect(ctx, px, stageTop, pw, stageH, 6, 0x1F0A0C15);

        if (!picked.isEmpty()) {
            // Driven by real time so the preview keeps animating.
            Mannequin.draw(ctx, px, stageTop, pw, stageH,
                    System.currentTimeMillis() / 1000f, spin);
            // The hint is hidden while dragging so it does not distract from the turning figure.
            String hint = dragging ? "" : "drag to spin";
            ctx.method_25300(field_22793, hint, px + pw / 2, stageTop + stageH - 12, 0xFF8A90A6);
        } else {
            ctx.method_25300(field_22793, "Pick one from the left",
                    px + pw / 2, stageTop + stageH / 2 - 4, 0xFF8A90A6);
        }

        // Apply.
        int by = bot - 12 - 24;
        applyRect = new Rect(px, by, pw, 24);
        // Hover only counts when something is picked, so an empty apply button never animates.
        boolean ah = applyRect.has(mx, my) && !picked.isEmpty();
        float at = Anim.to("pickapply", ah ? 1f : 0f, 26f);
        Glass.tile(ctx, px, by, pw, 24, 6, Glass.CARD, Theme.mix(0x14FFFFFF, 0x24FFFFFF, at), at);
        if (!picked.isEmpty()) Round.rect(ctx, px, by, pw, 24, 6,
                Theme.alpha(0xFFB794F6, (int) (40 + 30 * at)));
        Round.framed(ctx, px, by, pw, 24, 6, 0,
                picked.isEmpty() ? 0x24FFFFFF : Theme.alpha(0xFFB794F6, (int) (110 + 70 * at)));
        ctx.method_25300(field_22793, "Set slot " + (slot + 1), px + pw / 2, by + 8,
                picked.isEmpty() ? 0xFF8A90A6 : 0xFFEDEFF7);

        // The clear button sits 28 pixels above apply, inside the strip reserved under the stage.
        clearRect = new Rect(px, by - 28, pw, 22);
        boolean ch = clearRect.has(mx, my);
        Glass.tile(ctx, px, by - 28, pw, 22, 6, Glass.CARD, ch ? 0x24FFFFFF : 0x14FFFFFF, ch ? 1f : 0f);
        ctx.method_25300(field_22793, "Clear slot", px + pw / 2, by - 28 + 7, ch ? 0xFFEDEFF7 : 0xFF9AA0B4);
    }

    private static String labelOf(String id) {
        Emotes.Emote e = Emotes.get(id);
        return e == null ? id : e.label();
    }

    private List<String> visible() {
        // Matching ignores case, using the ROOT locale, and checks both id and label; an empty or
        // blank query lists every emote.
        String needle = query.toLowerCase(java.util.Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        for (Emotes.Emote e : Emotes.all()) {
            if (!needle.isEmpty() && !e.id().toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !e.label().toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            out.add(e.id());
        }
        return out;
    }

    private String trim(String s, int w) {
        if (field_22793.method_1727(s) <= w) return s;
        // The text is cut to the width left after the ellipsis; `Math.max` keeps the width from
        // going negative on very narrow tiles.
        return field_22793.method_27523(s, Math.max(0, w - field_22793.method_1727("\u2026"))) + "\u2026";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The checks run in order: back, search, preview drag, clear, apply, then tiles. The first
        // rect hit wins.
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) { method_25419(); return true; }
        if (searchRect.has(mx, my)) { searchFocused = true; return true; }
        // A drag only starts when a figure is shown. It records the pointer x and the current spin
        // so the drag handler can add the offset.
        if (previewRect.has(mx, my) && !picked.isEmpty()) {
            dragging = true; dragFrom = mx; spinFrom = spin; return true;
        }
        if (clearRect.has(mx, my)) {
            // Clearing stores the empty string. The config is saved before closing, and closing
            // also restores the previously playing emote.
            Cosmetics.setWheelSlot(slot, "");
            ConfigManager.save();
            method_25419();
            return true;
        }
        if (applyRect.has(mx, my) && !picked.isEmpty()) {
            Cosmetics.setWheelSlot(slot, picked);
            ConfigManager.save();
            method_25419();
            return true;
        }
        for (Object[] hit : tileHits) {
            if (((Rect) hit[0]).has(mx, my)) {
                // Picking a tile changes only the preview and the playing emote; the slot itself
                // is written only by apply.
                picked = (String) hit[1];
                searchFocused = false;
                // Play the picked emote for real while the picker is open.
                Cosmetics.setOwnEmote(picked);
                return true;
            }
        }
        // A click anywhere else drops search focus before falling through to the base class.
        searchFocused = false;
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (dragging) {
            // Spin moves 1.6 per virtual pixel of drag measured from where it started: a 50-pixel
            // drag adds 80 to the stored spin.
            spin = spinFrom + (float) (v(click.comp_4798()) - dragFrom) * 1.6f;
            return true;
        }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Any release ends a drag, even one that began outside the stage.
        dragging = false;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double vAmount) {
        // Each wheel step of 1 moves the target 26 pixels, clamped to the last frame's
        // `maxScroll`; the event is always consumed.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vAmount * 26f));
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // The query is capped at 32 characters. Typing resets the scroll to the top because the
        // match list changes.
        if (searchFocused && query.length() < 32) {
            query += input.method_74226();
            scrollTarget = 0;
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int k = input.comp_4795();
        // GLFW key 256 is Escape, which closes like the back button. Key 259 is Backspace, which
        // trims one character without resetting the scroll.
        if (k == 256) { method_25419(); return true; }
        if (searchFocused && k == 259 && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            return true;
        }
        // Pasting goes through `Clip` with the same 32-character cap and also resets the scroll.
        if (searchFocused && Clip.isPaste(k, input.comp_4797())) {
            query = Clip.paste(query, 32);
            scrollTarget = 0;
            return true;
        }
        if (searchFocused && Clip.isCopy(k, input.comp_4797())) { Clip.copy(query); return true; }
        return super.method_25404(input);
    }

    /** The emote that was playing before the picker opened; restored on close. */
    private final String wasEmoting;

    @Override
    public void method_25419() {
        // Restores whatever was playing before the picker opened, so previews made while browsing
        // do not stick.
        Cosmetics.setOwnEmote(wasEmoting);
        field_22787.method_1507(new EmoteWheelScreen());
    }
}

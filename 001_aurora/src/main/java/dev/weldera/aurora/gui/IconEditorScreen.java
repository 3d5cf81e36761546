/*
 * Runs a windowed pixel editor over the animations held in IconStore. Each render pass lays out
 * the icon list, frame canvas, side panel, palette, frame strip and action buttons, and records
 * every clickable area as a Rect in a hit list. The mouse handlers test those stored rectangles,
 * so clicks are matched against the layout drawn on the previous render. Painting, slider drags
 * and picker drags are tracked by flags that a press sets, drags feed and release clears, with a
 * config save on release. All positions are converted from GUI to virtual HUD space before drawing
 * or hit-testing.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.crosshair.CrosshairShape;
import dev.weldera.aurora.crosshair.IconAnimation;
import dev.weldera.aurora.crosshair.IconStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Pixel editor for the stored icons. The left list picks the icon, the canvas
 * draws the current frame, the side panel previews it and sets its speed and
 * size, and the palette sits under the grid. Opening it on a single key hides
 * the list and shows only that icon.
 *
 * <p>Everything is laid out in the same virtual UI space as the HUD.
 */
public final class IconEditorScreen extends class_437 implements GlassScreen {

    /**
     * Window widths with and without the icon list, plus the shared height and corner radius, all
     * in virtual units.
     */
    private static final int W_ALL = 640, W_ONE = 500, H = 452, RAD = 12;

    /**
     * CELL sets both the drawn cell size and the cursor-to-cell mapping in paintAt, so the two
     * stay aligned if it changes.
     */
    private static final int LIST_W = 120, LIST_GAP = 20, PAD = 16, CELL = 18;

    private final class_437 parent;
    /**
     * Recomputed on every render and read by the tooltip, picker and action layout.
     */
    private int winX, winY, winW;
    /**
     * Snapshot of IconStore keys taken at construction; in solo mode it holds only the focused
     * key.
     */
    private final List<String> icons = new ArrayList<>();
    /**
     * Null only when the store had no keys; every edit reaches IconStore through this key.
     */
    private String active;
    private final boolean solo;
    /**
     * Render clamps this down when the animation has fewer frames than the index.
     */
    private int activeFrame;

    /**
     * Edges are inclusive, so a point on the right or bottom border still counts as inside.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Placeholders until the first render lays out the real rectangles.
     */
    private Rect backRect = new Rect(0, 0, 0, 0);
    private Rect canvasRect = new Rect(0, 0, 0, 0);
    private Rect speedRect = new Rect(0, 0, 0, 0);
    private Rect sizeRect = new Rect(0, 0, 0, 0);
    /**
     * Each entry pairs a Rect with what the click handler acts on: an icon key here, a button
     * label in actHits, and "f" plus an index or a tool key in frameHits. All are rebuilt each
     * render.
     */
    private final List<Object[]> iconHits = new ArrayList<>();
    private final List<Object[]> actHits = new ArrayList<>();
    private final List<Object[]> frameHits = new ArrayList<>();

    /**
     * Set when a press lands on the canvas; while set, drags keep writing paintValue, which is 0
     * for an erase or the brush otherwise.
     */
    private boolean painting;
    private int paintValue;

    /** Value a left-click paints; 1 stands for the plain white. */
    private int brush = 1;

    /**
     * The custom slot in the palette. It remembers a colour you picked even while
     * something else is selected, so you can compare and come back without
     * reopening the picker.
     */
    private int custom = -4745994;

    /** True when the selected swatch is the custom one rather than a preset. */
    private boolean brushCustom;

    /**
     * Read once; presetHits stores indexes into this list.
     */
    private static final java.util.List<CrosshairShape.Preset> PRESETS = CrosshairShape.presets();
    /**
     * Keys are the Integer colour of a fixed swatch or the string "custom".
     */
    private final List<Object[]> paletteHits = new ArrayList<>();
    private final List<Object[]> presetHits = new ArrayList<>();
    /**
     * Whenever it accepts a click, drag, key or character, its colour is copied into custom and
     * brush.
     */
    private final ColorPicker picker = new ColorPicker(false);
    /**
     * While true, the picker receives mouse and key events ahead of every other control.
     */
    private boolean pickerOpen;
    private static final int[] PALETTE = {
        -1, -16777216, -49088, -28640, -8128,
        -12525472, -12525344, -12549889, -4745994, -40768
    };
    /**
     * Set by a press inside the matching slider and cleared on release.
     */
    private boolean draggingSpeed, draggingSize;
    // The hover tooltip, drawn last so it sits over the windows.
    private String tip;
    private int tipX, tipY;

    public IconEditorScreen(class_437 parent) { this(parent, null); }

    /**
     * A focus key counts only if IconStore returns an animation for it; the list is then cut to
     * that key. Otherwise the first stored key is selected, or none when the store is empty.
     */
    public IconEditorScreen(class_437 parent, String focus) {
        super(class_2561.method_43470("Crosshair icons"));
        this.parent = parent;
        for (String k : IconStore.keys()) icons.add(k);
        this.solo = focus != null && IconStore.get(focus) != null;
        this.active = solo ? focus : (icons.isEmpty() ? null : icons.get(0));
        if (solo) { icons.clear(); icons.add(focus); }
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Every hover and click test runs in this virtual space.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    /**
     * Looked up from the store on each call rather than cached.
     */
    private IconAnimation anim() { return active == null ? null : IconStore.get(active); }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        // The backdrop is drawn in GUI space before HudScale.push switches to virtual space; the
        // matching pop is the final step.
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        int mx = (int) v(gmx), my = (int) v(gmy);
        int vw = HudScale.width(), vh = HudScale.height();
        winW = solo ? W_ONE : W_ALL;
        // Centred in the virtual screen; a 960 by 540 space with the full 640-wide window gives
        // winX 160 and winY 44.
        winX = (vw - winW) / 2;
        winY = (vh - H) / 2;

        Glass.panel(ctx, winX, winY, winW, H, RAD, -1643113697, 620756991);

        // Back button + title.
        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD,
                bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, -1183753);
        String title = solo ? active : "Crosshair icons";
        ctx.method_51433(field_22793, title, winX + PAD + bs + 10, winY + 18, -1183753, false);
        // Cleared before the controls draw, so the last hovered control to call tip wins and
        // renderTip shows it on top.
        tip = null;

        int top = winY + 46;
        IconAnimation anim = anim();
        // Keeps the index valid after the frame count shrinks.
        if (anim != null && activeFrame >= anim.frameCount()) activeFrame = anim.frameCount() - 1;

        if (!solo) renderIconList(ctx, mx, my, top);
        int cvX = winX + PAD + (solo ? 0 : LIST_W + LIST_GAP);
        renderCanvas(ctx, anim, cvX, top);
        int dim = anim == null ? 15 : anim.dim();
        // The side panel starts 24 units past the canvas; with the default 15 cells the canvas is
        // 270 wide.
        renderSidePanel(ctx, anim, mx, my, cvX + dim * CELL + 24, top);
        int dimNow = anim == null ? 15 : anim.dim();
        // The palette sits 14 units below the canvas bottom.
        renderPalette(ctx, mx, my, cvX, top + dimNow * CELL + 14);
        renderFrameStrip(ctx, anim, mx, my, winY + H - 70);
        renderActions(ctx, mx, my, winY + H - 34);
        // Picker and tooltip draw after the panels so they cover them.
        if (pickerOpen) renderPicker(ctx, mx, my);
        renderTip(ctx);
        HudScale.pop(ctx);
    }

    /** Names the control under the cursor, taken as the draw order reaches it. */
    private void tip(String text, int x, int y) { tip = text; tipX = x; tipY = y; }

    private void renderTip(class_332 ctx) {
        if (tip == null) return;
        int tw = field_22793.method_1727(tip) + 12, th = 16;
        // Centred on tipX but held 4 units inside the window; a 60-wide tip anchored at winX+10
        // would start at winX-20 and is pushed to winX+4.
        int x = Math.max(winX + 4, Math.min(tipX - tw / 2, winX + winW - tw - 4));
        // Drawn 4 units above the anchor, but never above the window top plus 4.
        int y = Math.max(winY + 4, tipY - th - 4);
        Round.framed(ctx, x, y, tw, th, 6, -267777003, 620756991);
        ctx.method_51433(field_22793, tip, x + 6, y + (th - 8) / 2, -1183753, false);
    }

    private void renderIconList(class_332 ctx, int mx, int my, int top) {
        iconHits.clear();
        int listW = LIST_W;
        int ly = top;
        // Rows are 22 high with a 4-unit gap, so the n-th key starts at top + 26n.
        for (String key : icons) {
            boolean sel = key.equals(active);
            boolean hov = mx >= winX + PAD && mx <= winX + PAD + listW
                    && my >= ly && my <= ly + 22;
            Glass.tile(ctx, winX + PAD, ly, listW, 22, 6,
                    sel ? Glass.CARD_ON : Glass.CARD,
                    sel ? Theme.alpha(-4745994, 60) : hov ? 620756991 : 352321535,
                    hov ? 1f : 0f);
            ctx.method_51433(field_22793, key, winX + PAD + 8, ly + 7,
                    sel ? -1183753 : -6643532, false);
            IconAnimation a = IconStore.get(key);
            // Frame counts appear only for animated icons, right-aligned 8 units in from the row
            // edge.
            if (a != null && a.frameCount() > 1) {
                String n = a.frameCount() + "f";
                ctx.method_51433(field_22793, n, winX + PAD + listW - 8 - field_22793.method_1727(n),
                        ly + 7, -7696218, false);
            }
            iconHits.add(new Object[]{new Rect(winX + PAD, ly, listW, 22), key});
            ly += 26;
        }
    }

    private void renderCanvas(class_332 ctx, IconAnimation anim, int cvX, int cvY) {
        int[][] grid = anim == null ? null : anim.frame(activeFrame);
        // With no icon or no grid the canvas rect collapses and nothing is drawn.
        if (grid == null) { canvasRect = new Rect(0, 0, 0, 0); return; }
        int n = grid.length;
        // The row count sets both sides of the canvas.
        canvasRect = new Rect(cvX, cvY, n * CELL, n * CELL);

        Round.rect(ctx, cvX - 8, cvY - 8, n * CELL + 16, n * CELL + 16, 12,
                Theme.alpha(520752149, 110));
        // For an odd size such as 15, mid is 7, the centre cell.
        int mid = n / 2;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                int px = cvX + x * CELL, py = cvY + y * CELL;
                // The middle row and column are shaded to mark the centre lines.
                boolean axis = x == mid || y == mid;
                ctx.method_25294(px, py, px + CELL, py + CELL, axis ? -14013894 : -14803416);
                int v = grid[y][x];
                // Zero cells keep the background; other values go through shown.
                if (v != 0) ctx.method_25294(px + 1, py + 1, px + CELL - 1, py + CELL - 1, shown(v));
            }
        }
        // Onion-skin the previous frame beneath so motion between frames is
        // drawable rather than guessed at. Cells the current frame already
        // covers are left alone.
        int[][] onion = anim.frame(activeFrame - 1);
        if (onion != null) {
            for (int y = 0; y < n; y++) for (int x = 0; x < onion[y].length; x++) {
                if (onion[y][x] != 0 && grid[y][x] == 0) {
                    int px = cvX + x * CELL, py = cvY + y * CELL;
                    ctx.method_25294(px + 1, py + 1, px + CELL - 1, py + CELL - 1,
                            Theme.alpha(shown(onion[y][x]), 0x33));
                }
            }
        }
        // n+1 lines in each direction close the grid on its far edges.
        for (int i = 0; i <= n; i++) {
            ctx.method_25294(cvX + i * CELL, cvY, cvX + i * CELL + 1, cvY + n * CELL, Theme.alpha(620756991, 70));
            ctx.method_25294(cvX, cvY + i * CELL, cvX + n * CELL, cvY + i * CELL + 1, Theme.alpha(620756991, 70));
        }
    }

    /** Value 1 stands for the plain white; anything else is drawn as its own colour. */
    private static int shown(int value) {
        return value == 1 ? -1183753 : value;
    }

    // Preview, speed and size sliders, and the preset shapes.
    private void renderSidePanel(class_332 ctx, IconAnimation anim, int mx, int my, int px, int top) {
        // Width is whatever remains before the right padding; under 40 units, or with no icon, the
        // panel is not drawn.
        int pw = winX + winW - PAD - px;
        if (anim == null || pw < 40) return;

        ctx.method_51433(field_22793, "Preview", px, top, -6643532, false);
        int boxY = top + 14, boxH = 78;
        Round.rect(ctx, px, boxY, pw, boxH, 12, Theme.alpha(520752149, 130));
        int ccx = px + pw / 2, ccy = boxY + boxH / 2;
        ctx.method_25294(ccx - 5, ccy, ccx + 5, ccy + 1, 1726869495);
        ctx.method_25294(ccx, ccy - 5, ccx + 1, ccy + 5, 1726869495);

        // Uses wall-clock time, so the preview animates on every render.
        int[][] frame = anim.previewFrame(System.currentTimeMillis());
        // The preview is drawn at twice the icon size; a 15-cell frame at size 1.5 is 45 units
        // wide, and the offsets are doubled to match.
        float scale = anim.getSize() * 2f;
        int gw = Math.round(frame.length * scale);
        IconTex.drawScaled(ctx, frame,
                ccx - gw / 2 + Math.round(anim.getOffsetX() * 2f),
                ccy - gw / 2 + Math.round(anim.getOffsetY() * 2f),
                -1183753, false, scale);

        int sy = boxY + boxH + 14;
        // (speed-1)/99 maps 1..100 onto the track, so 50 sits at about 0.49; a single-frame icon
        // gets an inactive slider.
        speedRect = slider(ctx, px, sy, pw, "Speed",
                anim.frameCount() > 1 ? anim.frameDelay() * 50 + " ms/frame" : "one frame",
                (anim.getSpeed() - 1) / 99f, anim.frameCount() > 1);
        // (size-0.5)/7.5 maps 0.5..8 onto the track, so 2.0 sits at 0.2.
        sizeRect = slider(ctx, px, sy + 34, pw, "Size", String.format("%.1f\u00d7", anim.getSize()),
                (anim.getSize() - 0.5f) / 7.5f, true);
        if (anim.frameCount() > 1) {
            ctx.method_51433(field_22793, "Cycle " + anim.cycleMs() + " ms",
                    px, sy + 70, -7696218, false);
        }
        renderPresets(ctx, mx, my, px, sy + 88, pw);
    }

    /** Ready-made shapes you can start from instead of drawing them pixel by pixel. */
    private void renderPresets(class_332 ctx, int mx, int my, int px, int py, int pw) {
        presetHits.clear();
        // Presets are only offered for the crosshair.
        if (!"Crosshair".equals(active)) return;
        ctx.method_51433(field_22793, "Start from", px, py, -6643532, false);
        int tile = 30, gap = 4;
        // Each tile takes 34 units with its gap, and adding one gap covers the last tile's missing
        // one; pw 150 gives 154/34 = 4 columns, never fewer than 1.
        int cols = Math.max(1, (pw + gap) / (tile + gap));
        int y = py + 14;
        for (int i = 0; i < PRESETS.size(); i++) {
            int tx = px + (i % cols) * (tile + gap);
            int ty = y + (i / cols) * (tile + gap);
            boolean hov = mx >= tx && mx <= tx + tile && my >= ty && my <= ty + tile;
            Glass.tile(ctx, tx, ty, tile, tile, 6, Glass.CARD,
                    hov ? 620756991 : 352321535, hov ? 1f : 0f);
            int[][] g = PRESETS.get(i).grid();
            // Drawn at scale 1 and centred in the 30-unit tile by the grid's own size.
            IconTex.drawScaled(ctx, g, tx + (tile - g[0].length) / 2,
                    ty + (tile - g.length) / 2, -1183753, false, 1f);
            if (hov) tip(PRESETS.get(i).name(), tx + tile / 2, ty);
            presetHits.add(new Object[]{new Rect(tx, ty, tile, tile), i});
        }
    }

    /** The plain white first, then the fixed colours, then a slot for the custom one. */
    private void renderPalette(class_332 ctx, int mx, int my, int px, int py) {
        paletteHits.clear();
        if (anim() == null) return;
        int sw = 16, gap = 4, x = px;
        // Each swatch is 16 wide plus a 4 gap, so white and the ten fixed colours end 220 units
        // along, where the custom slot goes.
        x = swatch(ctx, mx, my, x, py, sw, 1, "No color, blends with the world",
                !brushCustom && brush == 1, 1) + gap;
        for (int c : PALETTE) {
            x = swatch(ctx, mx, my, x, py, sw, c, null, !brushCustom && brush == c, c) + gap;
        }
        // The custom slot keeps showing whatever you picked, selected or not.
        swatch(ctx, mx, my, x, py, sw, custom, "Pick any color", brushCustom, "custom");
    }

    /** Returns the next x so the row can be built left to right. */
    private int swatch(class_332 ctx, int mx, int my, int x, int y, int sw, int value,
                       String label, boolean sel, Object key) {
        boolean hov = mx >= x && mx <= x + sw && my >= y && my <= y + sw;
        // When both apply, the selection ring colour is used rather than the hover one.
        if (sel || hov) {
            Round.rect(ctx, x - 2, y - 2, sw + 4, sw + 4, 5,
                    sel ? -4745994 : Theme.alpha(-7696218, 120));
        }
        if (value == 1) {
            // The plain white swatch is drawn half dark so it stands apart.
            Round.rect(ctx, x, y, sw, sw, 3, -1183753);
            ctx.method_25294(x + sw / 2, y, x + sw, y + sw, -15460833);
        } else {
            Round.rect(ctx, x, y, sw, sw, 3, value);
        }
        if (hov && label != null) tip(label, x + sw / 2, y);
        // Registered even without a label; the key is what the click handler assigns to brush, or
        // the custom marker.
        paletteHits.add(new Object[]{new Rect(x, y, sw, sw), key});
        return x + sw;
    }

    /** Anchored to the lower right of the window. */
    private void renderPicker(class_332 ctx, int mx, int my) {
        int px = winX + winW - PAD - 192;
        // Leaves room for a 192 by 172 area, raised 26 units more above the bottom padding.
        int py = winY + H - PAD - 172 - 26;
        picker.render(ctx, field_22793, px, py, mx, my);
    }

    private Rect slider(class_332 ctx, int x, int y, int w, String label, String value,
                        float frac, boolean live) {
        // An inactive slider gets a dimmer label and only the empty track.
        ctx.method_51433(field_22793, label, x, y, live ? -6643532 : -7696218, false);
        ctx.method_51433(field_22793, value,
                x + w - field_22793.method_1727(value), y, -7696218, false);
        int ty = y + 14, th = 4;
        Round.rect(ctx, x, ty, w, th, 2, -10064504);
        if (live) {
            Round.rect(ctx, x, ty, Math.round(w * frac), th, 2, -4745994);
            // The knob travels w-8 so the 8-wide knob stays on the track at frac 1.
            Round.rect(ctx, x + Math.round((w - 8) * frac), ty - 4, 8, 12, 3, -1183753);
        }
        // Spans from 6 above to 10 below the track top, taller than the 4-unit track; the drag
        // handlers map the cursor against its x and w.
        return new Rect(x, ty - 6, w, 16);
    }

    private void renderFrameStrip(class_332 ctx, IconAnimation anim, int mx, int my, int y) {
        frameHits.clear();
        if (anim == null) return;
        ctx.method_51433(field_22793, "Frames", winX + PAD, y - 12, -6643532, false);
        int x = winX + PAD, bw = 26, bh = 22;
        for (int i = 0; i < anim.frameCount(); i++) {
            boolean sel = i == activeFrame;
            boolean hov = mx >= x && mx <= x + bw && my >= y && my <= y + bh;
            Glass.tile(ctx, x, y, bw, bh, 6, sel ? Glass.CARD_ON : Glass.CARD,
                    sel ? Theme.alpha(-4745994, 90) : hov ? 620756991 : 352321535,
                    hov ? 1f : 0f);
            ctx.method_25300(field_22793, String.valueOf(i + 1), x + bw / 2, y + 7,
                    sel ? -1183753 : -6643532);
            if (hov) tip("Frame " + (i + 1), x + bw / 2, y);
            // The "f" prefix separates frame entries from tool keys in the click handler.
            frameHits.add(new Object[]{new Rect(x, y, bw, bh), "f" + i});
            x += bw + 4;
        }
        x += 6;
        // Each tool: glyph, action key, tooltip.
        String[][] tools = {{"+", "add", "Add frame"}, {"\u29c9", "copy", "Duplicate frame"},
                {"\u25c0", "left", "Move frame left"}, {"\u25b6", "right", "Move frame right"},
                {"\u2715", "del", "Delete frame"}};
        for (String[] t : tools) {
            // A tool that would do nothing is drawn dim, gets no hover and is left out of
            // frameHits, so it cannot be clicked.
            boolean usable = switch (t[1]) {
                case "del" -> anim.frameCount() > 1;
                case "left" -> activeFrame > 0;
                case "right" -> activeFrame < anim.frameCount() - 1;
                default -> true;
            };
            boolean hov = usable && mx >= x && mx <= x + bh && my >= y && my <= y + bh;
            Glass.tile(ctx, x, y, bh, bh, 6, Glass.CARD, hov ? 620756991 : 352321535, hov ? 1f : 0f);
            ctx.method_25300(field_22793, t[0], x + bh / 2, y + 7,
                    usable ? (hov ? -1183753 : -6643532) : Theme.alpha(-7696218, 90));
            if (hov) tip(t[2], x + bh / 2, y);
            if (usable) frameHits.add(new Object[]{new Rect(x, y, bh, bh), t[1]});
            x += bh + 4;
        }
    }

    private void renderActions(class_332 ctx, int mx, int my, int ay) {
        actHits.clear();
        int aw = 84, ah = 22, ax = winX + PAD;
        // The first string is also the key the click handler matches.
        String[][] actions = {{"Clear", "Empty this frame"}, {"Reset", "Restore the shipped icon"}, {"Done", "Save and go back"}};
        for (String[] a : actions) {
            boolean hov = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
            Glass.tile(ctx, ax, ay, aw, ah, 6, Glass.CARD, hov ? 620756991 : 352321535, hov ? 1f : 0f);
            ctx.method_25300(field_22793, a[0], ax + aw / 2, ay + 7, hov ? -1183753 : -6643532);
            if (hov) tip(a[1], ax + aw / 2, ay);
            actHits.add(new Object[]{new Rect(ax, ay, aw, ah), a[0]});
            ax += aw + 8;
        }
        String hint = "Left to draw \u00b7 Right to erase";
        // Only shown when it fits beside the buttons.
        int hx = winX + winW - PAD - field_22793.method_1727(hint);
        // The hint is right-aligned and needs 8 units clear of the last button.
        if (hx > ax + 8) ctx.method_51433(field_22793, hint, hx, ay + 7, -7696218, false);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        IconAnimation anim = anim();

        // An open picker takes every click: one it accepts updates custom and brush, and any other
        // closes it without reaching the controls beneath.
        if (pickerOpen) {
            if (picker.mouseClicked(mx, my)) {
                custom = picker.argb();
                brush = custom;
                return true;
            }
            pickerOpen = false;
            return true;
        }

        if (backRect.has(mx, my)) { method_25419(); return true; }

        // The lists are checked in a fixed order and the first match returns, so an earlier list
        // wins where areas overlap.
        for (Object[] h : paletteHits) {
            if (!((Rect) h[0]).has(mx, my)) continue;
            if ("custom".equals(h[1])) {
                // Selecting the slot opens the picker straight away.
                pickerOpen = true;
                brushCustom = true;
                picker.set(custom, false);
                brush = custom;
            } else {
                brushCustom = false;
                brush = (int) h[1];
            }
            return true;
        }

        for (Object[] h : presetHits) {
            if (!((Rect) h[0]).has(mx, my)) continue;
            // Overwrites the current frame with the preset grid and saves at once.
            IconStore.replace(active, activeFrame, PRESETS.get((int) h[1]).grid());
            ConfigManager.save();
            return true;
        }

        for (Object[] h : iconHits) {
            if (((Rect) h[0]).has(mx, my)) { active = (String) h[1]; activeFrame = 0; return true; }
        }
        if (anim != null) {
            for (Object[] h : frameHits) {
                if (!((Rect) h[0]).has(mx, my)) continue;
                String a = (String) h[1];
                // The index follows the f, so "f3" selects the fourth frame.
                if (a.startsWith("f")) activeFrame = Integer.parseInt(a.substring(1));
                else switch (a) {
                    case "add" -> { anim.addFrame(); activeFrame = anim.frameCount() - 1; }
                    case "copy" -> { anim.duplicateFrame(activeFrame); activeFrame++; }
                    // The index moveFrame returns becomes the selection.
                    case "left" -> activeFrame = anim.moveFrame(activeFrame, -1);
                    case "right" -> activeFrame = anim.moveFrame(activeFrame, 1);
                    // Steps back only when removeFrame reports success and this is not the first
                    // frame; render clamps any index left past the end.
                    case "del" -> { if (anim.removeFrame(activeFrame) && activeFrame > 0) activeFrame--; }
                }
                ConfigManager.save();
                return true;
            }
            // Speed drags start only for animated icons, matching the inactive slider.
            if (anim.frameCount() > 1 && speedRect.has(mx, my)) {
                draggingSpeed = true; dragSpeed(anim, mx); return true;
            }
            if (sizeRect.has(mx, my)) { draggingSize = true; dragSize(anim, mx); return true; }
        }
        for (Object[] h : actHits) {
            if (!((Rect) h[0]).has(mx, my)) continue;
            String a = (String) h[1];
            // Clear empties only the current frame, while Reset restores the whole icon and
            // returns to frame 0; Done returns through the close handler, which saves.
            if ("Clear".equals(a) && active != null) IconStore.clear(active, activeFrame);
            else if ("Reset".equals(a) && active != null) { IconStore.reset(active); activeFrame = 0; }
            else if ("Done".equals(a)) { method_25419(); return true; }
            ConfigManager.save();
            return true;
        }
        // Tested last, so any control overlapping the canvas takes the click first.
        if (active != null && canvasRect.has(mx, my)) {
            painting = true;
            // Button value 1 (the right button, per the hint) erases by painting 0; any other
            // button paints the brush.
            paintValue = click.method_74245() == 1 ? 0 : brush;
            paintAt(mx, my);
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // While the picker is open, drags go only to it.
        if (pickerOpen) {
            picker.mouseDragged(v(click.comp_4798()), v(click.comp_4799()));
            custom = picker.argb();
            brush = custom;
            return true;
        }
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        IconAnimation anim = anim();
        if (painting) { paintAt(mx, my); return true; }
        if (draggingSpeed && anim != null) { dragSpeed(anim, mx); return true; }
        if (draggingSize && anim != null) { dragSize(anim, mx); return true; }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (pickerOpen) { picker.mouseReleased(); return true; }
        // Drag edits are saved once on release rather than on every move.
        if (painting || draggingSpeed || draggingSize) {
            draggingSize = draggingSpeed = painting = false;
            ConfigManager.save();
            return true;
        }
        return super.method_25406(click);
    }

    private void dragSpeed(IconAnimation anim, double mx) {
        // The cursor maps to 0..1 across the rect, clamped, with width at least 1 so a zero-width
        // rect cannot divide by zero; halfway gives round(50.5) = 51.
        float f = (float) Math.clamp((mx - speedRect.x()) / Math.max(1, speedRect.w()), 0.0, 1.0);
        anim.setSpeed(Math.round(1 + f * 99));
    }

    private void dragSize(IconAnimation anim, double mx) {
        // Then size = 0.5 + f*7.5 in quarter steps; f 0.31 gives 2.825, times 4 is 11.3, rounded
        // to 11, giving 2.75.
        float f = (float) Math.clamp((mx - sizeRect.x()) / Math.max(1, sizeRect.w()), 0.0, 1.0);
        // Quarter steps.
        anim.setSize(Math.round((0.5f + f * 7.5f) * 4) / 4f);
    }

    private void paintAt(double mx, double my) {
        IconAnimation anim = anim();
        // Leaving the canvas mid-drag stops writing cells, but painting stays set until release.
        if (anim == null || !canvasRect.has(mx, my)) return;
        // Floor by cell size to find the grid cell under the cursor.
        int x = (int) ((mx - canvasRect.x()) / CELL);
        int y = (int) ((my - canvasRect.y()) / CELL);
        // A point 40 units right of the canvas edge gives 40/18, so column 2.
        IconStore.set(active, activeFrame, x, y, paintValue);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (pickerOpen) {
            // Key code 256 closes only the picker; every other key goes to the picker and is
            // consumed either way.
            if (input.comp_4795() == 256) { pickerOpen = false; return true; }
            if (picker.keyPressed(input.comp_4795(), input.comp_4797())) {
                custom = picker.argb();
                brush = custom;
                return true;
            }
            return true;
        }
        // With the picker shut, the same key code closes the screen.
        if (input.comp_4795() == 256) { method_25419(); return true; }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Only the first character of the typed input is passed to the picker.
        if (pickerOpen && picker.charTyped(input.method_74226().charAt(0))) {
            custom = picker.argb();
            brush = custom;
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public void method_25419() {
        // Saving here covers every exit path, including the back button, Done and the close key.
        ConfigManager.save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}

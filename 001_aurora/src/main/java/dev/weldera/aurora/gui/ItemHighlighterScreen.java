/*
 * Runs a two-column window for editing item highlights: a scrollable list of ItemHighlights
 * entries on the left and, on the right, controls for the selected entry's enchantment filter,
 * style, colour, pulse and removal. Every frame, rendering works in HudScale virtual coordinates
 * and records the rectangles it drew: backRect and the other Rect fields, plus rowHits and
 * swatchHits. The mouse handlers convert pointer positions with v() and test them against those
 * rectangles, so clicks always act on the layout from the most recent frame. Edits go straight
 * into ItemHighlights. ConfigManager.save runs after each discrete change, on every button release
 * and when the screen closes.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.hud.ItemHighlights;
import dev.weldera.aurora.hud.ItemOutline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ItemHighlighterScreen extends class_437 implements GlassScreen {

    /**
     * Layout sizes are in virtual units, measured after HudScale.push.
     */
    private static final int RAD = 12, PAD = 16;
    private static final int SIDE_W = 200, COL_GAP = 12;
    private static final int ROW_H = 26, ROW_GAP = 4;

    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    /**
     * Refreshed from Theme at the start of every render, so a change in window size takes effect
     * on the next frame.
     */
    private int W = Theme.winW(), H = Theme.winH();

    private final class_437 parent;

    private int winX, winY;
    /**
     * Zero means no frame has been drawn yet. The first render stamps it with System.nanoTime for
     * Chrome.begin.
     */
    private long openedAt;

    /**
     * Null whenever there are no entries. The side panel then shows a prompt, and every
     * side-control click is ignored.
     */
    private ItemHighlights.Key selected;

    /**
     * scroll eases toward scrollTarget each frame. maxScroll comes from the last renderList and
     * bounds the wheel handler.
     */
    private float scroll, scrollTarget;
    private int maxScroll;

    private record Rect(int x, int y, int w, int h) {
        /**
         * Edges count as inside, so where two rectangles share an edge, whichever the click
         * handler tests first wins.
         */
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /**
     * A zero-size rectangle at the origin, used for controls that are not on screen. has() matches
     * only the point (0,0).
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private Rect backRect = NOWHERE, addRect = NOWHERE, removeRect = NOWHERE,
            styleRect = NOWHERE, pulseRect = NOWHERE, enchantRect = NOWHERE;
    /**
     * Each element pairs a Rect with the ItemHighlights.Key of the row, rebuilt on every list
     * render.
     */
    private final List<Object[]> rowHits = new ArrayList<>();
    /**
     * Each element pairs a swatch Rect with its boxed RGB value.
     */
    private final List<Object[]> swatchHits = new ArrayList<>();

    /**
     * RGB values without alpha. Drawing ORs in full alpha, and the selection check compares them
     * with the low 24 bits of the highlight colour.
     */
    private static final int[] SWATCHES = {
            0xFFEA6A, 0xFF6B6B, 0x6BFF8F, 0x6BC5FF,
            0xC98BFF, 0xFFA55C, 0xFFFFFF, 0x8B93A7
    };

    public ItemHighlighterScreen(class_437 parent) {
        super(class_2561.method_43470("Item Highlighter"));
        this.parent = parent;
        this.selected = firstEntry();
    }

    private static ItemHighlights.Key firstEntry() {
        // Returns the first key in the map's iteration order, or null when no highlights exist.
        for (ItemHighlights.Key k : ItemHighlights.all().keySet()) return k;
        return null;
    }

    private static class_1792 itemOf(ItemHighlights.Key key) {
        // Looks the item up in class_7923.field_41178 by key.item(). A null key gives null rather
        // than an exception.
        return key == null ? null : class_7923.field_41178.method_63535(key.item());
    }

    private String labelOf(ItemHighlights.Key key) {
        class_1792 item = itemOf(key);
        // Falls back to the raw id text when the registry lookup returns null. An enchantment
        // filter is appended after two spaces.
        String name = item == null ? key.item().toString() : item.method_63680().getString();
        if (key.enchantment() == null) return name;
        return name + "  " + enchantName(key.enchantment());
    }

    private String enchantName(class_2960 id) {
        // The enchantment display name comes from the world's registry and needs both field_22787
        // and its field_1687. Without them, or when the id is not registered, it falls back to
        // id.method_12832().
        class_638 world = field_22787 == null ? null : field_22787.field_1687;
        if (world != null) {
            class_2378<class_1887> registry = world.method_30349()
                    .method_30530(class_7924.field_41265);
            class_1887 enchantment = registry.method_63535(id);
            if (enchantment != null) return enchantment.comp_2686().getString();
        }
        return id.method_12832();
    }

    private List<class_2960> applicableEnchantments(class_1792 item) {
        class_638 world = field_22787 == null ? null : field_22787.field_1687;
        // An empty list makes cycleEnchantment do nothing. This happens when there is no world or
        // when the key's item did not resolve.
        if (world == null || item == null) return List.of();
        class_2378<class_1887> registry = world.method_30349().method_30530(class_7924.field_41265);
        class_6880.class_6883<class_1792> entry = item.method_40131();
        List<class_2960> out = new ArrayList<>();
        for (Map.Entry<class_5321<class_1887>, class_1887> e : registry.method_29722()) {
            // Keeps each enchantment whose method_56109() set contains this item's registry entry.
            // The list is then sorted by the same names the panel shows, so cycling follows
            // alphabetical order.
            if (e.getValue().method_56109().method_40241(entry)) out.add(e.getKey().method_29177());
        }
        out.sort(Comparator.comparing(this::enchantName));
        return out;
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Converts a GUI-space coordinate into the virtual space that all Rect fields use.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        // Everything up to HudScale.pop is drawn in virtual coordinates, and the push and pop must
        // stay paired.
        HudScale.push(ctx);
        W = Theme.winW(); H = Theme.winH();
        int mx = (int) v(gmx), my = (int) v(gmy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        if (openedAt == 0L) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);
        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD,
                bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1 : 0);
        ctx.method_25300(field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
        ctx.method_51433(field_22793, "Item Highlighter", winX + PAD + bs + 10, winY + 18,
                0xFFEDEFF7, false);

        // The list takes whatever width is left of the side panel. With winX = 0 and W = 600,
        // sideX = 600 - 16 - 200 = 384, listX = 16 and listW = 384 - 12 - 16 = 356.
        int top = winY + 46;
        int bottom = winY + H - PAD;
        int sideX = winX + W - PAD - SIDE_W;
        int listX = winX + PAD;
        int listW = sideX - COL_GAP - listX;

        // The list is drawn before the side panel, and each render rebuilds its own hit lists.
        renderList(ctx, listX, top, listW, bottom, mx, my);
        renderSide(ctx, sideX, top, bottom, mx, my);

        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderList(class_332 ctx, int x, int top, int w, int bottom, int mx, int my) {
        // Cleared first so rows from an earlier frame, possibly since removed, can no longer be
        // clicked.
        rowHits.clear();
        addRect = new Rect(x, top, w, 24);
        boolean ah = addRect.has(mx, my);
        Glass.tile(ctx, x, top, w, 24, 6, Glass.CARD, ah ? 0x24FFFFFF : 0x14FFFFFF, ah ? 1 : 0);
        Round.framed(ctx, x, top, w, 24, 6, 0, ah ? Theme.alpha(0xFFB794F6, 150) : 0x24FFFFFF);
        ctx.method_25300(field_22793, "+  Add item", x + w / 2, top + 8, 0xFFEDEFF7);

        int gy = top + 24 + 8;

        List<ItemHighlights.Key> ids = new ArrayList<>(ItemHighlights.all().keySet());
        // With no entries it returns before any clipping and leaves rowHits empty and maxScroll at
        // zero.
        if (ids.isEmpty()) {
            ctx.method_25300(field_22793, "No items highlighted yet.", x + w / 2, gy + 24, 0xFF8A90A6);
            maxScroll = 0;
            return;
        }

        // Content height minus viewport height. Ten rows give 10 * 30 - 4 = 296, and a 200-unit
        // viewport then allows 96 of scrolling.
        maxScroll = Math.max(0, ids.size() * (ROW_H + ROW_GAP) - ROW_GAP - (bottom - gy));
        // Clamped again every frame because removing entries can shrink maxScroll below the
        // current target.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        // Moves 35% of the remaining distance each frame and snaps once under half a unit, so the
        // easing settles instead of creeping forever.
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        // Rows partly scrolled past the band from gy to bottom are clipped to it. The clip is
        // closed by the method_44380 call after the loop.
        Round.clipRows(ctx, x, gy, x + w, bottom);
        for (int i = 0; i < ids.size(); i++) {
            ItemHighlights.Key id = ids.get(i);
            class_1792 item = itemOf(id);
            int ry = gy + i * (ROW_H + ROW_GAP) - (int) scroll;
            // Skips rows that lie wholly outside the visible band.
            if (ry + ROW_H < gy || ry > bottom) continue;
            boolean sel = id.equals(selected);
            // Hover also requires the pointer to be inside the list band, so a row hidden under
            // the header does not light up.
            boolean hov = mx >= x && mx <= x + w && my >= ry && my <= ry + ROW_H && my >= gy && my <= bottom;
            Glass.tile(ctx, x, ry, w, ROW_H, 6, sel ? Glass.CARD_ON : Glass.CARD,
                    hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1 : 0);
            if (sel) Round.framed(ctx, x, ry, w, ROW_H, 6, 0, Theme.alpha(0xFFB794F6, 170));
            ctx.method_51427(new class_1799(item), x + 5, ry + 5);
            ItemOutline.draw(ctx, x + 5, ry + 5, ItemHighlights.get(id));
            ctx.method_51433(field_22793, labelOf(id), x + 28, ry + 9,
                    sel ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
            // The hit rectangle is trimmed to the visible part of the row, so clicks above gy or
            // below bottom never select a clipped row.
            int vy = Math.max(ry, gy), vb = Math.min(ry + ROW_H, bottom);
            if (vb > vy) rowHits.add(new Object[]{new Rect(x, vy, w, vb - vy), id});
        }
        ctx.method_44380();
    }

    private void renderSide(class_332 ctx, int x, int top, int bottom, int mx, int my) {
        swatchHits.clear();
        Glass.tile(ctx, x, top, SIDE_W, bottom - top, RAD, Glass.WELL, 0x14FFFFFF, 0);
        int px = x + 12, pw = SIDE_W - 24;

        if (selected == null) {
            ctx.method_25300(field_22793, "Pick an entry", x + SIDE_W / 2, top + 24, 0xFF8A90A6);
            // Resets the side rectangles so no stale side control can be clicked. backRect and
            // addRect stay untouched.
            enchantRect = styleRect = pulseRect = removeRect = NOWHERE;
            return;
        }
        ItemHighlights.Highlight h = ItemHighlights.get(selected);
        class_1792 item = itemOf(selected);

        ctx.method_51433(field_22793, labelOf(selected), px, top + 12, 0xFFEDEFF7, false);

        int stageH = 56;
        Round.rect(ctx, px, top + 28, pw, stageH, 6, 0x1F0A0C15);
        // The -8 offsets centre a 16 by 16 box in the preview stage.
        int ix = px + pw / 2 - 8, iy = top + 28 + stageH / 2 - 8;
        ctx.method_51427(new class_1799(item), ix, iy);
        ItemOutline.draw(ctx, ix, iy, h);

        int y = top + 28 + stageH + 12;

        ctx.method_51433(field_22793, "Applies to", px, y, 0xFF9AA0B4, false);
        enchantRect = new Rect(px, y + 12, pw, 20);
        boolean eh = enchantRect.has(mx, my);
        Glass.tile(ctx, px, y + 12, pw, 20, 6, Glass.CARD,
                eh ? 0x24FFFFFF : 0x14FFFFFF, eh ? 1 : 0);
        String applies = selected.enchantment() == null ? "Any" : enchantName(selected.enchantment());
        ctx.method_25300(field_22793, applies, px + pw / 2, y + 18, 0xFFEDEFF7);
        // Each control block advances 34 units: a 12-unit label gap, a 20-high control and 2 units
        // of spacing.
        y += 34;

        ctx.method_51433(field_22793, "Style", px, y, 0xFF9AA0B4, false);
        styleRect = new Rect(px, y + 12, pw, 20);
        boolean sh = styleRect.has(mx, my);
        Glass.tile(ctx, px, y + 12, pw, 20, 6, Glass.CARD,
                sh ? 0x24FFFFFF : 0x14FFFFFF, sh ? 1 : 0);
        ctx.method_25300(field_22793, h.style().name(), px + pw / 2, y + 18, 0xFFEDEFF7);
        y += 34;

        ctx.method_51433(field_22793, "Color", px, y, 0xFF9AA0B4, false);
        // Eight swatches with seven 3-unit gaps. For pw = 176, sw = (176 - 21) / 8 = 19.
        int sw = (pw - 7 * 3) / 8;
        for (int i = 0; i < SWATCHES.length; i++) {
            int cx = px + i * (sw + 3);
            Round.rect(ctx, cx, y + 12, sw, 16, 4, 0xFF000000 | SWATCHES[i]);
            if ((h.rgb() & 0xFFFFFF) == SWATCHES[i])
                Round.framed(ctx, cx - 1, y + 11, sw + 2, 18, 5, 0, 0xFFEDEFF7);
            swatchHits.add(new Object[]{new Rect(cx, y + 12, sw, 16), SWATCHES[i]});
        }
        y += 34;

        ctx.method_51433(field_22793, "Pulse  " + String.format("%.2f", h.pulse()), px, y,
                0xFF9AA0B4, false);
        // The hit band spans 12 units, which is taller than the 4-high track drawn below it, so
        // the slider is easier to grab.
        pulseRect = new Rect(px, y + 12, pw, 12);
        Round.rect(ctx, px, y + 16, pw, 4, 2, 0x1F0A0C15);
        // Pulse values from 0 to 3 map linearly onto the track and are capped at full width. A
        // pulse of 1.5 on a 176-wide track fills 88.
        int knob = (int) (pw * Math.min(1.0, h.pulse() / 3.0));
        Round.rect(ctx, px, y + 16, knob, 4, 2, 0xFFB794F6);
        // The handle is centred on the fill end but is not pushed left of the track start.
        Round.rect(ctx, px + Math.max(0, knob - 3), y + 12, 6, 12, 3, 0xFFEDEFF7);

        // Anchored 32 units above the panel bottom, because bottom - top + top reduces to bottom.
        removeRect = new Rect(px, bottom - top + top - 32, pw, 20);
        boolean rh = removeRect.has(mx, my);
        Glass.tile(ctx, removeRect.x(), removeRect.y(), pw, 20, 6, Glass.CARD,
                rh ? 0x24FFFFFF : 0x14FFFFFF, rh ? 1 : 0);
        ctx.method_25300(field_22793, "Remove", px + pw / 2, removeRect.y() + 6,
                rh ? 0xFFFF6B6B : 0xFF9AA0B4);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Tests run in a fixed order (back, add, list rows, then side controls) and the first hit
        // consumes the click.
        int mx = (int) v(click.comp_4798()), my = (int) v(click.comp_4799());

        if (backRect.has(mx, my)) { method_25419(); return true; }

        if (addRect.has(mx, my)) {
            // Opens the picker with this screen as parent. The callback selects whatever key
            // ItemHighlights.add returns and saves at once.
            field_22787.method_1507(new ItemPickerScreen(this, item -> {
                selected = ItemHighlights.add(item);
                ConfigManager.save();
            }));
            return true;
        }
        for (Object[] h : rowHits) {
            if (((Rect) h[0]).has(mx, my)) { selected = (ItemHighlights.Key) h[1]; return true; }
        }

        if (selected != null) {
            // Read once before the branches. Each branch writes a new Highlight built from this
            // snapshot.
            ItemHighlights.Highlight h = ItemHighlights.get(selected);
            if (enchantRect.has(mx, my)) {
                // When method_74245() returns 1 the cycle runs backwards.
                cycleEnchantment(click.method_74245() == 1);
                ConfigManager.save();
                return true;
            }
            if (styleRect.has(mx, my)) {
                ItemHighlights.Style[] all = ItemHighlights.Style.values();
                // Steps to the next Style constant, and the modulo wraps from the last constant
                // back to the first.
                ItemHighlights.Style ns = all[(h.style().ordinal() + 1) % all.length];
                ItemHighlights.set(selected,
                        new ItemHighlights.Highlight(ns, h.rgb(), h.pulse()));
                ConfigManager.save();
                return true;
            }
            for (Object[] s : swatchHits) {
                if (((Rect) s[0]).has(mx, my)) {
                    ItemHighlights.set(selected,
                            new ItemHighlights.Highlight(h.style(), (Integer) s[1], h.pulse()));
                    ConfigManager.save();
                    return true;
                }
            }
            // Not saved here. The save happens in method_25406 when the button is released.
            if (pulseRect.has(mx, my)) { setPulseFrom(mx); return true; }
            if (removeRect.has(mx, my)) {
                ItemHighlights.remove(selected);
                // After a removal, the selection falls to the first remaining entry, or to null
                // when none are left.
                selected = firstEntry();
                ConfigManager.save();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        int mx = (int) v(click.comp_4798()), my = (int) v(click.comp_4799());
        // Drag updates happen only while the pointer stays inside the slider band. Leaving it
        // vertically stops updating without reverting.
        if (selected != null && pulseRect.has(mx, my)) {
            setPulseFrom(mx);
            return true;
        }
        return super.method_25403(click, dx, dy);
    }

    /**
     * Cycles through a virtual list in which slot 0 means no enchantment filter and slots 1..n
     * hold the sorted options. With three options, size is 4. Going forward from no filter gives
     * (-1 + 1 + 1) % 4 = 1, which is options[0]. Going backward gives ((-1) % 4 + 4) % 4 = 3,
     * which is options[2]. A filter missing from the list is treated as no filter.
     */
    private void cycleEnchantment(boolean backwards) {
        List<class_2960> options = applicableEnchantments(itemOf(selected));
        if (options.isEmpty()) return;
        int current = selected.enchantment() == null ? -1 : options.indexOf(selected.enchantment());
        int size = options.size() + 1;
        int next = ((current + 1 + (backwards ? -1 : 1)) % size + size) % size;
        class_2960 chosen = next == 0 ? null : options.get(next - 1);
        // rekey returns the replacement key, and it is stored so the selection follows the renamed
        // entry.
        selected = ItemHighlights.rekey(selected, selected.with(chosen));
    }

    private void setPulseFrom(int mx) {
        ItemHighlights.Highlight h = ItemHighlights.get(selected);
        // Position across the slider as a fraction, clamped to [0, 1]. Math.max guards against a
        // zero-width rectangle.
        double f = (mx - pulseRect.x()) / (double) Math.max(1, pulseRect.w());
        // Scales to the 0 to 3 range and rounds to steps of 0.05. On a 176-wide slider, an offset
        // of 50 gives 0.284 * 3 = 0.852, which becomes round(17.05) / 20 = 0.85.
        double pulse = Math.round(Math.max(0, Math.min(1, f)) * 3.0 * 20) / 20.0;
        ItemHighlights.set(selected, new ItemHighlights.Highlight(h.style(), h.rgb(), pulse));
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Saving on every release persists slider drags, which do not save as they move.
        ConfigManager.save();
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // Each unit of vAmount moves the list by one row height, and positive amounts scroll
        // toward the top. The target is clamped against the maxScroll from the last frame.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vAmount * ROW_H));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // A comp_4795() value of 256 closes the screen the same way the back button does.
        if (input.comp_4795() == 256) { method_25419(); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Saves before going back to the parent, so every path out of the screen persists edits.
        ConfigManager.save();
        field_22787.method_1507(parent);
    }
}

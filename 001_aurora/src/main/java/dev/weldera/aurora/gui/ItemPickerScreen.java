/*
 * Lets the user choose one item and hands it to a callback, then returns to the parent screen. The
 * constructor fills an insertion-ordered map of named item lists from the creative tabs, falling
 * back to a single list of registered items when no tab yields any. Each frame, the render method
 * recomputes the centred window, draws the tab column and the item grid, and rebuilds hit
 * rectangles that the click handler then tests, so clicks are matched against the last drawn
 * frame. A non-blank query replaces the tab's list with a registry-wide search of names and ids,
 * capped at 300 results.
 */
package dev.weldera.aurora.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * Picker for any item: creative-tab categories on the left, a searchable item
 * grid on the right.
 */
public final class ItemPickerScreen extends class_437 implements GlassScreen {

    // The glass ground covers only the centred window.
    @Override
    public int[] glassGround() {
        return GlassScreen.centred(W, H, RAD);
    }

    // Window size, refreshed from the theme every frame.
    private int W = Theme.winW();
    private int H = Theme.winH();
    /**
     * One grid column or row step is CELL + CELL_GAP = 30; TAB_W is the fixed width of the tab
     * column and PAD the inset from the window edge.
     */
    private static final int RAD = 12, PAD = 16, TAB_W = 132, COL_GAP = 12, CELL = 26, CELL_GAP = 4;

    private final class_437 parent;
    /**
     * May be null; the click handler checks it before calling it.
     */
    private final Consumer<class_1792> onPicked;

    private int winX, winY;
    /**
     * Zero means no frame has been drawn yet; the first render stamps it, and every frame passes
     * it to Chrome.begin.
     */
    private long openedAt;

    private String query = "";
    /**
     * Focus starts on the search box, so typing goes straight into the query.
     */
    private boolean searchFocused = true;
    /**
     * scroll eases toward scrollTarget each frame; maxScroll comes from the last grid layout and
     * bounds wheel input.
     */
    private float scroll, scrollTarget;
    private int maxScroll;

    // category tabs -> items, built once from the vanilla creative tabs.
    private final Map<String, List<class_1792>> tabs = new LinkedHashMap<>();
    /**
     * Key of the selected tab; buildTabs sets it to the first key.
     */
    private String tab = "";

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) {
            // Edges are inclusive, so a rect 22 wide accepts 23 pixel columns.
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);
    private Rect backRect = NOWHERE, searchRect = NOWHERE;
    /**
     * Each entry is {Rect, item}; tabHits holds {Rect, tab name}; both are rebuilt every frame.
     */
    private final List<Object[]> cellHits = new ArrayList<>();
    private final List<Object[]> tabHits = new ArrayList<>();

    public ItemPickerScreen(class_437 parent, Consumer<class_1792> onPicked) {
        super(class_2561.method_43470("Pick an item"));
        this.parent = parent;
        this.onPicked = onPicked;
        buildTabs();
    }

    private void buildTabs() {
        for (class_1761 group : class_7706.method_47341()) {
            if (!group.method_47311() || group.method_7752()) continue;
            List<class_1792> items = new ArrayList<>();
            for (class_1799 stack : group.method_47313()) {
                class_1792 item = stack.method_7909();
                // Several stacks may share one item, so only the first is kept, which preserves
                // the tab's order.
                if (!items.contains(item)) items.add(item);
            }
            // The tab title is the key, so a later group with the same title replaces the earlier
            // list but keeps its position in the map.
            if (!items.isEmpty()) tabs.put(group.method_7737().getString(), items);
        }
        // No creative tab had anything to show: fall back to every registered item.
        if (tabs.isEmpty()) {
            List<class_1792> all = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178)
                if (item != class_1802.field_8162) all.add(item);
            tabs.put("All items", all);
        }
        // This is safe because the fallback above guarantees at least one tab.
        tab = tabs.keySet().iterator().next();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Window-scale the incoming screen mouse coordinates. */
    private static double v(double gui) {
        return HudScale.toVirtual(gui);
    }

    // The display name the picker shows and matches against.
    private static String nameOf(class_1792 item) {
        return item.method_63680().getString();
    }

    /** The items currently on screen: the tab's, or every item matching a search. */
    private List<class_1792> visible() {
        // A whitespace-only query counts as blank and shows the selected tab's list.
        if (query.isBlank()) return tabs.getOrDefault(tab, List.of());
        // Lowercasing uses Locale.ROOT so matching does not depend on the default locale; "Stone"
        // becomes "stone".
        String q = query.toLowerCase(Locale.ROOT);
        List<class_1792> out = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            if (item == class_1802.field_8162) continue;
            // The display name is lowercased before matching, but the registry id string is
            // compared as is.
            if (nameOf(item).toLowerCase(Locale.ROOT).contains(q)
                    || class_7923.field_41178.method_10221(item).toString().contains(q))
                out.add(item);
            // Matching stops at 300 hits in registry order, so later matches are never shown.
            if (out.size() >= 300) break;
        }
        return out;
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        // The backdrop uses full screen size before HudScale.push; everything after is in virtual
        // coordinates.
        Glass.backdrop(ctx, this.field_22789, this.field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = Theme.winW();
        H = Theme.winH();
        // The mouse is converted into the same virtual space as the rects it is tested against.
        int mx = (int) v(gmx), my = (int) v(gmy);
        // Centres the window; for a virtual width of 640 and W of 480, winX is 80.
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        if (openedAt == 0) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        // Header.
        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD, bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
        ctx.method_51433(this.field_22793, "Pick an item", winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);

        int top = winY + 46;
        int bottom = winY + H - PAD;
        int tabX = winX + PAD;
        int gridX = tabX + TAB_W + COL_GAP;
        // With W of 480, gridX is winX + 160 and gridW is 480 - 16 - 160 = 304.
        int gridW = winX + W - PAD - gridX;

        renderTabs(ctx, tabX, top, bottom, mx, my);
        renderGrid(ctx, gridX, top, gridW, bottom, mx, my);

        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderTabs(class_332 ctx, int x, int top, int bottom, int mx, int my) {
        tabHits.clear();
        Glass.tile(ctx, x, top, TAB_W, bottom - top, RAD, Glass.WELL, 0x14FFFFFF, 0f);
        int y = top + 8;
        // While searching, no tab is highlighted and all names are dimmed, but tabs stay clickable
        // and a click clears the query.
        boolean searching = !query.isBlank();
        for (String name : tabs.keySet()) {
            int h = 20;
            boolean sel = !searching && name.equals(tab);
            boolean hov = mx >= x + 6 && mx <= x + TAB_W - 6 && my >= y && my <= y + h;
            if (sel || hov)
                Round.rect(ctx, x + 6, y, TAB_W - 12, h, 6, sel ? Theme.alpha(0xFFB794F6, 60) : 0x24FFFFFF);
            int col = searching ? 0xFF8A90A6 : (sel ? 0xFFEDEFF7 : 0xFF9AA0B4);
            ctx.method_51433(this.field_22793, trim(name, TAB_W - 20), x + 12, y + 6, col, false);
            tabHits.add(new Object[]{new Rect(x + 6, y, TAB_W - 12, h), name});
            y += h + 2;
            // Rows step by 22 and the loop stops once y passes bottom - 20, so later tabs are
            // neither drawn nor clickable; the tab column does not scroll.
            if (y > bottom - 20) break;
        }
    }

    private void renderGrid(class_332 ctx, int x, int top, int w, int bottom, int mx, int my) {
        cellHits.clear();
        searchRect = new Rect(x, top, w, 24);
        Glass.of(ctx).rect(x, top, w, 24f).radius(6f).style(Glass.WELL).focus(searchFocused ? 1f : 0f).submit();
        // A flat fill stands in for the glass box when Glass is not available.
        if (!Glass.available()) Round.rect(ctx, x, top, w, 24, 6, 0x1F0A0C15);
        Round.framed(ctx, x, top, w, 24, 6, 0, searchFocused ? Theme.alpha(0xFFB794F6, 150) : 0x24FFFFFF);
        // The placeholder shows only when the query is empty and unfocused; a focused box shows a
        // trailing underscore as a caret.
        String shown = query.isEmpty() && !searchFocused ? "Search every item" : query + (searchFocused ? "_" : "");
        ctx.method_51433(this.field_22793, shown, x + 9, top + 8, query.isEmpty() && !searchFocused ? 0xFF8A90A6 : 0xFFEDEFF7, false);

        int gy = top + 32;
        List<class_1792> items = visible();
        if (items.isEmpty()) {
            ctx.method_25300(this.field_22793, "Nothing matches that.", x + w / 2, gy + 20, 0xFF8A90A6);
            maxScroll = 0;
            return;
        }
        // For gridW 304 this gives (304 + 4) / 30 = 10 columns, and never fewer than one.
        int cols = Math.max(1, (w + CELL_GAP) / (CELL + CELL_GAP));
        // Ceiling division: 23 items in 10 columns need 3 rows.
        int rows = (items.size() + cols - 1) / cols;
        int viewH = bottom - gy;
        // Content height is rows × 30 minus the last gap; 3 rows give 86, and anything shorter
        // than the view clamps to 0.
        maxScroll = Math.max(0, rows * (CELL + CELL_GAP) - CELL_GAP - viewH);
        // The target is clamped here because maxScroll shrinks when the list changes, for example
        // after typing.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll += (scrollTarget - scroll) * 0.35f;
        // Each frame moves 35% of the remaining distance and snaps once within half a pixel, so
        // the easing ends.
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        class_1792 hovered = null;
        Round.clipRows(ctx, x, gy, x + w, bottom);
        for (int i = 0; i < items.size(); i++) {
            class_1792 item = items.get(i);
            int cx = x + (i % cols) * (CELL + CELL_GAP);
            int cy = gy + (i / cols) * (CELL + CELL_GAP) - (int) scroll;
            // Cells entirely above or below the view are skipped.
            if (cy + CELL < gy || cy > bottom) continue;
            // Hover also requires the pointer to be inside the view band, so a clipped cell cannot
            // be hovered outside it.
            boolean hov = mx >= cx && mx <= cx + CELL && my >= cy && my <= cy + CELL && my >= gy && my <= bottom;
            if (hov) hovered = item;
            Glass.tile(ctx, cx, cy, CELL, CELL, 6, Glass.CARD, hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);
            ctx.method_51427(new class_1799(item), cx + 5, cy + 5);
            // Only rows in view are clickable: hit-test that clipped visible part.
            int vy = Math.max(cy, gy), vb = Math.min(cy + CELL, bottom);
            if (vb > vy) cellHits.add(new Object[]{new Rect(cx, vy, CELL, vb - vy), item});
        }
        // Closes the clip region before drawing the tooltip.
        ctx.method_44380();

        if (hovered != null) {
            String label = nameOf(hovered);
            int tw = this.field_22793.method_1727(label) + 12;
            // The tooltip is shifted left so it ends at the grid's right edge, and kept no higher
            // than the grid top.
            int tx = Math.min(mx + 10, x + w - tw);
            int ty = Math.max(gy, my - 18);
            Round.rect(ctx, tx, ty, tw, 16, 5, Theme.alpha(0x0B0D16, 235));
            Round.framed(ctx, tx, ty, tw, 16, 5, 0, 0x24FFFFFF);
            ctx.method_51433(this.field_22793, label, tx + 6, ty + 4, 0xFFEDEFF7, false);
        }
    }

    private String trim(String s, int max) {
        if (this.field_22793.method_1727(s) <= max) return s;
        while (s.length() > 1 && this.field_22793.method_1727(s + "\u2026") > max) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    // ---- interaction (coordinates are converted to window scale) ----

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int mx = (int) v(click.comp_4798()), my = (int) v(click.comp_4799());
        // Targets are tested in order (back, search, tabs, cells), and the first hit wins.
        if (backRect.has(mx, my)) {
            method_25419();
            return true;
        }
        if (searchRect.has(mx, my)) {
            searchFocused = true;
            return true;
        }
        for (Object[] hit : tabHits) {
            if (((Rect) hit[0]).has(mx, my)) {
                tab = (String) hit[1];
                // Choosing a tab clears the search, drops focus and scrolls back to the top.
                query = "";
                searchFocused = false;
                scrollTarget = 0;
                return true;
            }
        }
        for (Object[] hit : cellHits) {
            if (((Rect) hit[0]).has(mx, my)) {
                // The callback runs before the screen returns to its parent.
                if (onPicked != null) onPicked.accept((class_1792) hit[1]);
                method_25419();
                return true;
            }
        }
        // A click that hits nothing drops search focus.
        searchFocused = false;
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        // One wheel notch moves CELL = 26 pixels; positive vert lowers the target, and the result
        // is clamped by the last layout's maxScroll.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vert * CELL));
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Typed characters append only while focused and under 32 characters; otherwise the event
        // goes to super.
        if (searchFocused && query.length() < 32) {
            query += input.method_74226();
            scrollTarget = 0;
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        // Key 256 closes the screen whether or not the search is focused, because it is checked
        // first.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        // Key 259 removes the last character; with an empty query the key falls through to super.
        if (searchFocused && keyCode == 259 && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            scrollTarget = 0;
            return true;
        }
        if (searchFocused && Clip.isPaste(keyCode, input.comp_4797())) {
            // Pastes with 32 as the limit, the same one typing enforces, and returns to the top of
            // the list.
            query = Clip.paste(query, 32);
            scrollTarget = 0;
            return true;
        }
        if (searchFocused && Clip.isCopy(keyCode, input.comp_4797())) {
            Clip.copy(query);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened the picker.
        this.field_22787.method_1507(parent);
    }
}

package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.input.AuroraKeys;
import dev.weldera.aurora.module.modules.CobwebModule;
import dev.weldera.aurora.module.modules.CrosshairAddonsModule;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;
import dev.weldera.aurora.util.CrashReports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The main menu: a fixed slab with a search field and a card grid of modules.
 * It does not pause. Per-module settings open in place inside the slab.
 */
public final class AuroraScreen extends class_437 implements GlassScreen {

    // The slab is a fixed size centred on whatever window we get; content scrolls instead of
    // resizing it. Sizes live in Theme.

    @Override public int[] glassGround() {
        // Uses the same integer centring as winX/winY in the render method, then scales into GUI
        // pixels. For example, vw = 640, W = 500 and k = 2 give x = 70 * 2 = 140 and a width of
        // 1000.
        float k = HudScale.factor();
        int vw = HudScale.width(), vh = HudScale.height();
        // Slab bounds and corner radius in GUI pixels.
        return new int[]{Math.round(((vw - W) / 2) * k), Math.round(((vh - H) / 2) * k),
                Math.round(W * k), Math.round(H * k), Math.round(RAD * k)};
    }
    private static final int RAD = 12;
    /**
     * Not final: both are reloaded from Theme every frame at 166, so a size change applies without
     * reopening.
     */
    private int W = Theme.winW();
    private int H = Theme.winH();
    private static final int PAD = 16;
    private static final int SEARCH_H = 26;
    private static final int CARD_H = 92;
    private static final int CARD_GAP = 12;
    private static final int COLS = 3;

    private int winX, winY;
    private String query = "";
    private boolean searchFocused;
    private float caretBlink;
    private float scroll;        // eased scroll offset (what's drawn)
    private float scrollTarget;  // where it's easing toward (mouse-wheel input)
    private float maxScroll;     // content overflow; 0 = fits, no scrollbar
    private float gridScroll;         // main-grid position, remembered across opening options
    private int barX, barY, barW, barH, trackTop, trackSpan; // hit-areas for the scrollbar drag
    private boolean draggingScroll; private int grabDy;      // thumb grab point
    private final Map<Object, float[]> fx = new IdentityHashMap<>(); // per-key animation state
    private float[] fx(Object key) { return fx.computeIfAbsent(key, k -> new float[]{0, 0}); }

    /** Card hit-areas, refreshed each frame: bounds, module, checkbox rect, gear rect. */
    private final List<Object[]> cardHits = new ArrayList<>();
    private Rect searchRect = new Rect(0, 0, 0, 0);
    /** Non-null while the options panel is open for that module (content swaps in place). */
    private dev.weldera.aurora.module.Module optionsFor;
    /** Options-panel hit-areas, refreshed each frame: rect → setting. */
    private final List<Object[]> optHits = new ArrayList<>();
    /** Tab-bar hit-areas; valid only this frame. {rect, tabName}. */
    private final List<Object[]> tabHits = new ArrayList<>();
    /** Sub-setting chevron buttons this frame; {rect, parentSetting}. */
    private final List<Object[]> subHits = new ArrayList<>();
    /** Active tab in the options panel; {@code null} = no tab strip shown. */
    private String activeTab;
    /** When non-null, the panel is showing this setting's children instead of the module's settings. */
    private dev.weldera.aurora.module.setting.Setting subFor;
    private record Rect(int x, int y, int w, int h) {
        /**
         * Both edges are inclusive: a point on the right or bottom edge counts, so touching rects
         * share that line.
         */
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /** Clip a rect to a vertical band; {@code null} when nothing of it is left. */
    private static Rect clip(Rect r, int top, int bottom) {
        // Example: a rect at y 90 with height 20, clipped to the band 100..200, becomes y 100 with
        // height 10. A rect wholly outside gives null, so callers must check for it.
        int t = Math.max(r.y(), top), b = Math.min(r.y() + r.h(), bottom);
        return b > t ? new Rect(r.x(), t, r.w(), b - t) : null;
    }

    private final List<Object[]> navHits = new ArrayList<>();
    private Rect brandRect = new Rect(0, 0, 0, 0);
    private HeaderChips.Hit chips;                  // social/utility chips (left of the nav)
    private Rect crashSend = new Rect(0, 0, 0, 0);  // the crash-report send/dismiss buttons
    private Rect crashHide = new Rect(0, 0, 0, 0);
    private Rect socialChip = new Rect(0, 0, 0, 0);
    private Rect accountChip = new Rect(0, 0, 0, 0);
    private Rect backRect = new Rect(0, 0, 0, 0);
    private Rect masterRect = new Rect(0, 0, 0, 0);
    private Rect resetRect = new Rect(0, 0, 0, 0);

    private NumberSetting draggingSlider;
    private int sliderX, sliderW;
    private KeybindSetting listeningBind;
    private StringSetting editingString;
    private ColorSetting pickerFor;
    private final ColorPicker picker = new ColorPicker(false);
    private int lastApplied;  // last picked colour applied — gates save() writes
    private int pickAnchorX, pickAnchorY;
    private Rect pickerPanel = new Rect(0, 0, 0, 0);

    /** Opens on the module list. */
    public AuroraScreen() { super(class_2561.method_43470("Aurora")); }

    /** Opens straight into the options of {@code openAt} when it's given. */
    public AuroraScreen(dev.weldera.aurora.module.Module openAt) {
        this();
        if (openAt != null) optionsFor = openAt;
    }

    @Override public boolean method_25421() { return false; }

    /** True while typing into a field or listening for a keybind. */
    public boolean isCapturingInput() {
        return searchFocused || editingString != null || listeningBind != null;
    }

    /** Tells the open module its settings changed, then persists the config. */
    private void save() {
        if (optionsFor != null) optionsFor.onSettingsChanged();
        ConfigManager.save();
    }

    /** When the open animation started — 0 until the first frame. */
    private long openedAt;

    private long closingAt;   // when the close animation began — 0 while open
    private boolean closing() { return closingAt != 0; }

    /** Start the close animation instead of removing the screen at once. */
    @Override
    public void method_25419() {
        // Only the first request stamps the time, so repeated close calls do not restart the
        // animation.
        if (closingAt == 0) closingAt = System.nanoTime();
    }

    @Override
    public void method_25394(class_332 ctx, int guiMouseX, int guiMouseY, float delta) {
        // Stamped on the first drawn frame rather than in the constructor, so the pop starts when
        // the screen is first seen.
        if (openedAt == 0) openedAt = System.nanoTime();
        Glass.backdrop(ctx, field_22789, field_22790);

        // Everything below works in virtual coordinates, so shift mouse in once and reuse it.
        Glass.mark(ctx);
        HudScale.push(ctx);
        // Refreshed before the window origin is computed, so layout and glassGround both use the
        // current size.
        W = Theme.winW(); H = Theme.winH();
        // The mouse is converted to virtual coordinates once, truncated to whole pixels, and
        // reused by every hover test.
        int mouseX = (int) HudScale.toVirtual(guiMouseX), mouseY = (int) HudScale.toVirtual(guiMouseY);
        int vw = HudScale.width(), vh = HudScale.height();
        winX = (vw - W) / 2; winY = (vh - H) / 2;

        // Open/close animation: a quick scale-pop about the centre.
        float open = Anim.outCubic(Math.min(1f, (System.nanoTime() - openedAt) / 260_000_000f));
        if (closing()) {
            float t = Math.min(1f, (System.nanoTime() - closingAt) / 150_000_000f);
            // Once the close animation ends, the screen is really removed. The HudScale push from
            // 165 is undone before returning; the scale matrix at 181 has not been pushed yet on
            // this path.
            if (t >= 1f) { super.method_25419(); HudScale.pop(ctx); return; }
            // Squared ease-in: at t = 0.5, open = 0.75 and the scale is 0.94 + 0.045 = 0.985.
            open = 1f - t * t; // sinks back into the centre
        }
        if (open < 1f) {
            // Scale runs from 0.94 when just opened to 1 when fully open, about the slab centre.
            float s = 0.94f + 0.06f * open;
            float ccx = winX + W / 2f, ccy = winY + H / 2f;
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(ccx, ccy);
            ctx.method_51448().scale(s, s);
            ctx.method_51448().translate(-ccx, -ccy);
        }
        // One glass slab; a 1px top highlight stands in when glass isn't available.
        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);
        if (!Glass.available())
            Round.rect(ctx, winX + RAD, winY, W - RAD * 2, 1, 0, 352321535);

        renderHeader(ctx, mouseX, mouseY);
        if (optionsFor != null) renderOptions(ctx, mouseX, mouseY);
        else renderContent(ctx, mouseX, mouseY, delta);
        if (pickerFor != null) renderPicker(ctx, mouseX, mouseY);
        // Pops only under the same open < 1f test that pushed the scale at 178; open is not
        // changed in between, so the matrix stack stays balanced. Both tests must stay identical.
        if (open < 1f) ctx.method_51448().popMatrix();
        HudScale.pop(ctx);
        caretBlink += delta;
    }

    private static double vx(double guiCoord) { return HudScale.toVirtual(guiCoord); }

    private void renderHeader(class_332 ctx, int mouseX, int mouseY) {
        navHits.clear();
        int lx = winX + PAD, ly = winY + 14;
        brandRect = new Rect(0, 0, 0, 0);
        // Flat brand mark: solid square, simple centred dot.
        Round.rect(ctx, lx, ly, 16, 16, 5, -4745994);
        Round.rect(ctx, lx + 4, ly + 4, 8, 8, 3, Theme.mix(-6325526, -1, 0.15f));
        ctx.method_51433(field_22793, "Aurora", lx + 22, ly + 4, -1183753, false);

        // The chips are placed from Nav.leftEdge(), so they are drawn after the nav.
        Nav.render(ctx, field_22793, winX + W - PAD, winY + 22, Nav.Dest.MODULES, mouseX, mouseY);

        // Social/utility chips sit to the left of the nav.
        chips = HeaderChips.render(ctx, field_22793, winX, winY, W, Nav.leftEdge(), mouseX, mouseY);
        socialChip = new Rect(0, 0, 0, 0);
        accountChip = new Rect(0, 0, 0, 0);

        renderCrashPrompt(ctx, mouseX, mouseY);
    }

    /** Height the crash prompt takes — zero when there's no report waiting. */
    private int crashPromptHeight()  { return CrashReports.pending() == null ? 0 : 36; }

    /** Pinned above the slab's bottom edge while a crash report is waiting, outside the scrolling cards. */
    private void renderCrashPrompt(class_332 ctx, int mouseX, int mouseY) {
        String report = CrashReports.pending();
        // Rects are zeroed when nothing is pending, so buttons from an earlier frame cannot take
        // clicks after a dismiss.
        if (report == null) { crashSend = new Rect(0, 0, 0, 0); crashHide = new Rect(0, 0, 0, 0); return; }
        int h = 30, x = winX + PAD, w = W - PAD * 2, y = winY + H - PAD - h;
        Round.rect(ctx, x, y, w, h, 6, -535685591);
        Round.framed(ctx, x, y, w, h, 6, 0, Theme.alpha(-4745994, 110));
        List<String> lines = CrashReports.summary();
        ctx.method_51433(field_22793, "Aurora crashed last time.", x + 12, y + 7, -1183753, false);
        ctx.method_51433(field_22793, lines.isEmpty() ? "Names and paths have been removed." : lines.get(0),
                x + 12, y + 18, -7696218, false);
        int bw = 64, bh = 20, by = y + (h - bh) / 2;
        // "No thanks" sits at the right edge and "Send" to its left, 8 px apart.
        crashHide = new Rect(x + w - 12 - bw, by, bw, bh);
        crashSend = new Rect(x + w - 12 - bw * 2 - 8, by, bw, bh);
        boolean sh = crashSend.has(mouseX, mouseY), hh = crashHide.has(mouseX, mouseY);
        Glass.tile(ctx, crashSend.x(), crashSend.y(), bw, bh, 6, Glass.CARD_ON, sh ? 620756991 : 352321535, sh ? 1f : 0f);
        Round.framed(ctx, crashSend.x(), crashSend.y(), bw, bh, 6, 0, Theme.alpha(-4745994, sh ? 180 : 120));
        ctx.method_25300(field_22793, "Send", crashSend.x() + bw / 2, crashSend.y() + 6, -1183753);
        Glass.tile(ctx, crashHide.x(), crashHide.y(), bw, bh, 6, Glass.CARD, hh ? 620756991 : 352321535, hh ? 1f : 0f);
        ctx.method_25300(field_22793, "No thanks", crashHide.x() + bw / 2, crashHide.y() + 6, hh ? -1183753 : -6643532);
    }

    private void renderContent(class_332 ctx, int mouseX, int mouseY, float delta) {
        cardHits.clear();
        int cx = winX + PAD, cw = W - PAD * 2;

        // Search field — a dark well inside the slab; focus glows the whole control blue.
        int sy = winY + 36;
        searchRect = new Rect(cx, sy, cw, SEARCH_H);
        Glass.of(ctx).rect(cx, sy, cw, SEARCH_H).radius(8).style(Glass.WELL).focus(searchFocused ? 1f : 0f).submit();
        if (!Glass.available()) {
            Round.rect(ctx, cx, sy, cw, SEARCH_H, 8, 520752149);
            if (searchFocused) Round.rect(ctx, cx, sy, cw, SEARCH_H, 8, Theme.alpha(-4745994, 26));
        }
        int textX = cx + 14;
        // The placeholder shows only while the query is empty and the field is unfocused.
        String shown = query.isEmpty() && !searchFocused ? "Search modules…" : query;
        int qcol = query.isEmpty() ? -7696218 : -1183753;
        String caret = searchFocused && Theme.caretOn() ? "_" : "";
        ctx.method_51433(field_22793, trim(shown + caret, cw - 24), textX, sy + 9, qcol, false);

        // Card grid — scrolls inside the lower content area, with a gutter on the right for the scrollbar.
        int listTop = sy + SEARCH_H + CARD_GAP;
        // Leaves 36 px for the crash prompt. The list then ends 4 px above the prompt's top edge.
        int listBottom = winY + H - 14 - crashPromptHeight();
        List<dev.weldera.aurora.module.Module> visible = filter();
        int gutter = 10;
        int gridW = cw - gutter;
        // Example: a 468 px content width gives gridW 458 and cellW (458 - 24) / 3 = 144, with the
        // remainder lost.
        int cellW = (gridW - CARD_GAP * (COLS - 1)) / COLS;
        // Ceiling division: 7 modules in 3 columns give 3 rows.
        int rows = (visible.size() + COLS - 1) / COLS;
        // Example: 3 rows give 3 * (92 + 12) - 12 = 300 px of content.
        int contentH = rows * (CARD_H + CARD_GAP) - CARD_GAP;
        // Clamped every frame because the content can shrink when the search narrows the list.
        maxScroll = Math.max(0, contentH - (listBottom - listTop));
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll = Anim.px("grid#scroll", scrollTarget, 9f);

        if (visible.isEmpty()) {
            int my = listTop + (listBottom - listTop) / 2;
            boolean searching = !query.trim().isEmpty();
            ctx.method_25300(field_22793, searching
                            ? "No modules match \"" + trim(query, cw - 60) + "\"" : "No modules yet",
                    cx + cw / 2, my - 10, -6643532);
            ctx.method_25300(field_22793, searching ? "Clear the search"
                            : "Pick another category on the left",
                    cx + cw / 2, my + 4, -7696218);
            // A zero span makes the scrollbar hit test in the click handler fail while no bar is
            // drawn.
            trackSpan = 0;
            return;
        }

        // One scissor for the whole list — everything ends cleanly at the band.
        Round.clipRows(ctx, cx, listTop, cx + cw, listBottom);
        int startY = listTop - (int) scroll;
        for (int i = 0; i < visible.size(); i++) {
            int col = i % COLS, row = i / COLS;
            int bx = cx + col * (cellW + CARD_GAP);
            int by = startY + row * (CARD_H + CARD_GAP);
            // Cards wholly outside the band are skipped; partly visible ones are drawn and cut by
            // the scissor.
            if (by + CARD_H < listTop || by > listBottom) continue;
            var mod = visible.get(i);
            boolean hov = mouseX >= bx && mouseX <= bx + cellW && mouseY >= by && mouseY <= by + CARD_H
                    && mouseY >= listTop && mouseY <= listBottom; // only hoverable inside the band
            var parts = renderCard(ctx, bx, by, cellW, mod, hov, mouseX, mouseY);
            // Record only the visible part for clicking; parts may be partially clipped.
            int top = Math.max(by, listTop), bot = Math.min(by + CARD_H, listBottom);
            // Only the visible slice of a card is kept for clicks; the checkbox and gear rects are
            // clipped too and may be null.
            if (bot > top) cardHits.add(new Object[]{new Rect(bx, top, cellW, bot - top), mod,
                    clip(parts[0], listTop, listBottom), clip(parts[1], listTop, listBottom)});
        }
        // Ends the list scissor before the scrollbar is drawn.
        ctx.method_44380();

        // Scrollbar: a slim thumb in the gutter right of the grid + the whole lower area as a click track.
        if (maxScroll > 0f) {
            int trackH = listBottom - listTop;
            trackTop = listTop; trackSpan = trackH;
            barW = 5; barX = cx + gridW + 4;
            // Thumb height is proportional to the visible share, with a 28 px minimum. Example:
            // trackH 200 and contentH 500 give 80.
            barH = Math.max(28, (int) ((float) trackH * trackH / contentH));
            // Maps scroll/maxScroll onto the free track. Example: a 200 px track, an 80 px thumb
            // and half scroll put the thumb 60 px down.
            barY = listTop + Math.round((trackH - barH) * (scroll / maxScroll));
            Round.rect(ctx, barX, listTop, barW, trackH, barW / 2, Theme.alpha(-1, 40));
            // Blue while dragging — "you're holding it".
            Round.rect(ctx, barX, barY, barW, barH, barW / 2,
                    draggingScroll ? -4745994 : Theme.alpha(-1, 130));
        } else trackSpan = 0;
    }

    /** Draws one card; returns {checkboxRect, gearRect} for click hit-testing. The enable checkbox
     *  sits top-left, the settings gear top-right, and the name is centred under the icon badge. */
    private Rect[] renderCard(class_332 ctx, int x, int y, int w,
                              dev.weldera.aurora.module.Module m, boolean hover, int mx, int my) {
        // Animation state is keyed by module name, so two modules with the same name would share
        // hover and toggle animations.
        float hoverT = Anim.to(m.getName() + "#hover", hover ? 1f : 0f, 26f);
        float anim = Anim.spring(m.getName() + "#on", m.isEnabled() ? 1f : 0f);
        int cx = x + w / 2;

        // Card body.
        Glass.tile(ctx, x, y, w, CARD_H, 12, anim > 0.5f ? Glass.CARD_ON : Glass.CARD,
                Theme.mix(352321535, 620756991, hoverT), hoverT);

        // Enable checkbox — top-left, flat, filled blue on a dark well.
        int tw = 15, th = 15, tx = x + 8, ty = y + 8;
        drawCheck(ctx, tx, ty, tw, anim, mx >= tx && mx <= tx + tw && my >= ty && my <= ty + th);

        // Settings gear — top-right, flat until hovered.
        int gs = 15, gx = x + w - 8 - gs, gy = y + 8;
        boolean gearHov = mx >= gx && mx <= gx + gs && my >= gy && my <= gy + gs;
        Round.rect(ctx, gx, gy, gs, gs, 5, gearHov ? Theme.alpha(-4745994, 150) : Theme.alpha(-4745994, 35));
        int gcx = gx + gs / 2, gcy = gy + gs / 2, gc = gearHov ? -1183753 : -6643532;
        ctx.method_25294(gcx - 4, gcy - 3, gcx + 4, gcy - 2, gc);
        ctx.method_25294(gcx - 4, gcy,     gcx + 4, gcy + 1, gc);
        ctx.method_25294(gcx - 4, gcy + 3, gcx + 4, gcy + 4, gc);

        // Icon badge centered below the controls — flat fill, a faint blue wash when live.
        int bd = 38, bx = cx - bd / 2, by = ty + th + 8;
        int badge = -14276036;
        Round.rect(ctx, bx, by, bd, bd, 11, badge);
        if (anim > 0f) Round.rect(ctx, bx, by, bd, bd, 11, Theme.alpha(-4745994, (int) (46f * anim)));
        Round.framed(ctx, bx, by, bd, bd, 11, 0, Theme.mix(620756991, Theme.alpha(-4745994, 150), anim));
        ModuleIcon.draw(ctx, m, bx, by, bd, Theme.mix(Theme.mix(-6643532, -1183753, hoverT), -4745994, anim), badge);

        // Name caption centred just below the badge.
        ctx.method_25300(field_22793, trim(m.getName(), w - 16), cx, by + bd + 5, -1183753);
        // Returns unclipped rects; the caller clips them to the band.
        return new Rect[]{new Rect(tx, ty, tw, th), new Rect(gx, gy, gs, gs)};
    }

    // ===== Options panel: back chevron + content =====

    private void renderOptions(class_332 ctx, int mouseX, int mouseY) {
        optHits.clear();
        var m = optionsFor;
        int cx = winX + PAD, cw = W - PAD * 2;

            // Header row: chevron back-button, title block, reset + master toggle, separator.
            int hy = winY + 36, bs = 26;
            backRect = new Rect(cx, hy, bs, bs);
            boolean bhov = backRect.has(mouseX, mouseY);
            Glass.tile(ctx, cx, hy, bs, bs, 8, Glass.CARD, bhov ? 620756991 : 352321535, bhov ? 1f : 0f);
            ctx.method_25300(field_22793, "‹", cx + bs / 2, hy + (bs - 8) / 2 - 1, -1183753);

            String title = subFor == null ? m.getName() : m.getName() + " › " + subFor.getName();
            ctx.method_51433(field_22793, title, cx + bs + 12, hy + 3, -1183753, false);
            String sub = m instanceof CrosshairAddonsModule
                    ? "Addons by Ferngrove (MIT)" : subFor == null && !m.getDescription().isBlank()
                    ? m.getDescription() : m.getCategory().displayName + " · options";
            ctx.method_51433(field_22793, sub, cx + bs + 12, hy + 14, -6643532, false);

            // Reset sits left of the 40 px master switch with an 8 px gap.
            int rw = 46, rh2 = 18, rx = cx + cw - 40 - rw - 8, ry2 = hy + (bs - rh2) / 2;
            resetRect = new Rect(rx, ry2, rw, rh2);
            boolean rhov = resetRect.has(mouseX, mouseY);
            Glass.tile(ctx, rx, ry2, rw, rh2, 6, Glass.CARD, rhov ? 620756991 : 352321535, rhov ? 1f : 0f);
            ctx.method_25300(field_22793, "Reset", rx + rw / 2, ry2 + (rh2 - 8) / 2,
                    rhov ? -1183753 : -6643532);

            // The master switch uses its own "#master" animation key, separate from the card's
            // "#on".
            float[] ms = fx(m);
            ms[0] = Anim.spring(m.getName() + "#master", m.isEnabled() ? 1f : 0f);
            int tw = 40, th = 18, tx = cx + cw - tw, ty = hy + (bs - th) / 2;
            masterRect = new Rect(tx, ty, tw, th);
            drawSwitch(ctx, tx, ty, tw, th, ms[0]);

            ctx.method_25294(cx, hy + bs + 8, cx + cw, hy + bs + 9, 352321535);

            // Content: scrollable setting rows.
            int rowsTop = hy + bs + 16, rowsBottom = winY + H - 14 - crashPromptHeight();
            int rh = 30, gap = 5;

            // Settings with a tab are grouped into one tab per distinct {@link Setting#getTab()}
            // (declaration order). The strip only shows when there's more than one tab and we're not
            // inside a submenu. A stale activeTab falls back to the first tab.
            List<String> tabs = new ArrayList<>();
            // Tabs are compared with equals and kept in first-seen order.
            for (var st : m.getSettings()) {        // stable, declaration order
                String t = st.getTab();
                if (t != null && !tabs.contains(t)) tabs.add(t);
            }
            tabHits.clear();
            subHits.clear();
            if (tabs.size() > 1 && subFor == null) {  // tab strip only at the root, not in a submenu
                if (activeTab == null || !tabs.contains(activeTab)) activeTab = tabs.get(0);
                int tabH = 20, tgap = 6;
                // Example: a 468 px width and 3 tabs give (468 - 12) / 3 = 152 px per tab.
                int tabW = (cw - tgap * (tabs.size() - 1)) / tabs.size();
                int selIndex = Math.max(0, tabs.indexOf(activeTab));
                // The highlight springs toward the selected tab's x and is drawn under the labels.
                float slide = Anim.spring(optionsFor.getName() + "#tab", cx + selIndex * (tabW + tgap), 190f, 1f);
                Round.rect(ctx, Math.round(slide), rowsTop, tabW, tabH, 6, Theme.alpha(-4745994, 60));
                for (int i = 0; i < tabs.size(); i++) {
                    String t = tabs.get(i);
                    int bx = cx + i * (tabW + tgap);
                    boolean sel = t.equals(activeTab);
                    boolean hov = mouseX >= bx && mouseX <= bx + tabW && mouseY >= rowsTop && mouseY <= rowsTop + tabH;
                    if (!sel) Round.rect(ctx, bx, rowsTop, tabW, tabH, 6, hov ? 620756991 : 352321535);
                    ctx.method_25300(field_22793, t, bx + tabW / 2, rowsTop + (tabH - 8) / 2, sel ? -1183753 : -6643532);
                    tabHits.add(new Object[]{new Rect(bx, rowsTop, tabW, tabH), t});
                }
                rowsTop += tabH + 8;
            } else activeTab = null;

            // The rows to render: a submenu's direct children, or the module's settings for the
            // active tab, leaving out settings that are nested under another one.
            List<dev.weldera.aurora.module.setting.Setting> vis = new ArrayList<>();
            if (subFor != null) {
                for (var c : subFor.getChildren()) if (c.isVisible()) vis.add(c);
            } else {
                // Gathered by identity: any setting listed as another one's child is left out of
                // the root list and is reachable only through its parent's chevron.
                Set<Setting> nested = Collections.newSetFromMap(new IdentityHashMap<>());
                for (var st : m.getSettings()) nested.addAll(st.getChildren());
                for (var st : m.getSettings()) {
                    if (!st.isVisible() || nested.contains(st)) continue;
                    // Settings without a tab appear on every tab, and every setting shows when
                    // there is no tab strip.
                    if (activeTab == null || st.getTab() == null || activeTab.equals(st.getTab())) {
                        vis.add(st);
                    }
                }
            }
            // An empty list gives a negative height, which the max below turns into a zero scroll
            // range.
            int contentH = vis.size() * (rh + gap) - gap;
            maxScroll = Math.max(0, contentH - (rowsBottom - rowsTop));
            scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
            scroll = Anim.px("options#scroll", scrollTarget, 9f);

            // One scissor for the whole list — rows stay inside the band; rows cut by it get no hit areas.
            Round.clipRows(ctx, cx, rowsTop, cx + cw, rowsBottom);
            int ry = rowsTop - (int) scroll;
            for (var st : vis) {
                if (ry + rh >= rowsTop && ry <= rowsBottom) {
                    // Rows cut by the band are still drawn, clipped, but only rows fully inside it
                    // register hit areas, so a half-hidden control cannot be clicked.
                    boolean full = ry >= rowsTop && ry + rh <= rowsBottom;
                    renderSettingRow(ctx, cx, ry, cw, rh, st, mouseX, mouseY, full);
                }
                ry += rh + gap;
            }
            ctx.method_44380();

            if (maxScroll > 0f) {
                int trackH = rowsBottom - rowsTop;
                trackTop = rowsTop; trackSpan = trackH;
                // The bar sits 4 px right of the rows, inside the slab padding.
                barW = 5; barX = cx + cw + 4;
                barH = Math.max(28, (int) ((float) trackH * trackH / contentH));
                barY = rowsTop + Math.round((trackH - barH) * (scroll / maxScroll));
                Round.rect(ctx, barX, rowsTop, barW, trackH, barW / 2, Theme.alpha(-1, 12));
                Round.rect(ctx, barX, barY, barW, barH, barW / 2,
                        draggingScroll ? -4745994 : Theme.alpha(-1, 150));
            } else trackSpan = 0;
    }

    private void renderSettingRow(class_332 ctx, int x, int y, int w, int h, Setting s, int mx, int my, boolean interactive) {
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + h;
        Glass.tile(ctx, x, y, w, h, 8, Glass.CARD, hov ? 620756991 : 352321535, hov ? 1f : 0f); // translucent glass row
        ctx.method_51433(field_22793, s.getName(), x + 12, y + (h - 8) / 2, -1183753, false);

        // rx is the right edge for the next widget and moves left as the chevron is placed.
        int rx = x + w - 12, midY = y + h / 2;
        // Sub-menu chevron at the right edge, left of nothing; the row's widget goes to its left.
        // Clicking it drills into the children. Rows cut by the band (interactive=false) emit no hit.
        if (s.hasChildren()) {
            int cw2 = 14, cx2 = rx - cw2, cy2 = midY - 7;
            boolean chov = mx >= cx2 && mx <= cx2 + cw2 && my >= cy2 && my <= cy2 + 14;
            Round.rect(ctx, cx2, cy2, cw2, 14, 4, chov ? Theme.alpha(-4745994, 150) : Theme.alpha(-4745994, 35));
            ctx.method_25300(field_22793, "›", cx2 + cw2 / 2, cy2 + 3, chov ? -1183753 : -6643532);
            if (interactive) subHits.add(new Object[]{new Rect(cx2, cy2, cw2, 14), s});
            rx = cx2 - 8;
        }

        if (s instanceof ActionSetting act) {
            // The button is at least 52 px wide and otherwise 20 px wider than its label.
            int bw = Math.max(52, field_22793.method_1727(act.getLabel()) + 20), bh = 18, bx = rx - bw, by = midY - bh / 2;
            boolean bhov = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
            Round.rect(ctx, bx, by, bw, bh, 6, bhov ? Theme.alpha(-4745994, 150) : 620756991);
            ctx.method_25300(field_22793, act.getLabel(), bx + bw / 2, by + 5, bhov ? -1183753 : -6643532);
            if (interactive) optHits.add(new Object[]{new Rect(bx, by, bw, bh), s});
        } else if (s instanceof BooleanSetting b) {
            int tw = 38, th = 16, tx = rx - tw, ty = midY - th / 2;
            float[] fs = fx(b);
            // The spring is keyed by the setting object itself, so settings that share a name
            // animate independently.
            fs[0] = Anim.spring(b, b.getValue() ? 1f : 0f);
            drawSwitch(ctx, tx, ty, tw, th, fs[0]);
            if (interactive) optHits.add(new Object[]{new Rect(tx, ty, tw, th), s});
        } else if (s instanceof NumberSetting n) {
            // Right side: slider track + filled portion + knob, with the numeric readout to its left.
            int trw = 104, trh = 4, tx = rx - trw, ty = midY - trh / 2;
            String val = fmtNum(n);
            ctx.method_51433(field_22793, val, tx - 8 - field_22793.method_1727(val), y + (h - 8) / 2, -6643532, false);
            float frac = (float) n.getFraction();
            Round.rect(ctx, tx, ty, trw, trh, 2, -10064504);
            Round.rect(ctx, tx, ty, Math.round(trw * frac), trh, 2, -4745994); // blue = your value
            // The knob travels trw - 8 so it stays on the track: at frac 1 it spans tx + 96 to tx
            // + 104.
            Round.rect(ctx, tx + Math.round((trw - 8) * frac), midY - 6, 8, 12, 3, -1183753); // knob
            // The hit covers the full row height for an easier grab. Its x and width become the
            // drag range, so a drag maps onto the track.
            if (interactive) optHits.add(new Object[]{new Rect(tx, y, trw, h), s}); // full row height
        } else if (s instanceof EnumSetting<?> e) {
            int bw = 108, bh = 18, bx = rx - bw, by = midY - bh / 2;
            Round.rect(ctx, bx, by, bw, bh, 6, 520752149);
            ctx.method_51433(field_22793, trim(pretty(e.getValueName()), bw - 22), bx + 8, by + (bh - 8) / 2, -1183753, false);
            ctx.method_51433(field_22793, "▾", bx + bw - 13, by + (bh - 8) / 2, -6643532, false);
            if (interactive) optHits.add(new Object[]{new Rect(bx, by, bw, bh), s});
        } else if (s instanceof ColorSetting c) {
            int sw = 26, sh = 16, bx = rx - sw, by = midY - sh / 2;
            // Alpha is forced opaque so the swatch always shows the colour itself.
            Round.rect(ctx, bx, by, sw, sh, 5, 0xff000000 | (c.getRGB() & 0xffffff));
            if (interactive) optHits.add(new Object[]{new Rect(bx, by, sw, sh), s});
        } else if (s instanceof KeybindSetting k) {
            int bw = 96, bh = 18, bx = rx - bw, by = midY - bh / 2;
            boolean listening = listeningBind == k;
            // No clash is shown while listening for a new key.
            String clash = listening ? null : clashFor(k.getKey(), k);
            Round.rect(ctx, bx, by, bw, bh, 6, 520752149);
            if (clash != null) Round.framed(ctx, bx, by, bw, bh, 6, 0, Theme.alpha(-2046869, 180));
            ctx.method_25300(field_22793, listening ? "press… Esc=none" : keyName(k.getKey()),
                    bx + bw / 2, by + (bh - 8) / 2, listening ? -4745994 : clash != null ? -2046869 : -1183753);
            if (clash != null) // warns about the clash, doesn't block it
                ctx.method_51433(field_22793, trim("also " + clash, bw + 40), bx - bw - 44, midY - 3, Theme.alpha(-2046869, 200), false);
            if (interactive) optHits.add(new Object[]{new Rect(bx, by, bw, bh), s});
        } else if (s instanceof StringSetting str) {
            // Click to edit, type, Enter or Esc to finish.
            int bw = 120, bh = 18, bx = rx - bw, by = midY - bh / 2;
            boolean editing = editingString == str;
            Round.rect(ctx, bx, by, bw, bh, 6, 520752149);
            String v = str.getValue();
            // The dash placeholder shows only when the value is empty and not being edited.
            if (v.isEmpty() && !editing) v = "—";
            if (editing) v += Theme.caretOn() ? "_" : "";
            ctx.method_51433(field_22793, trim(v, bw - 14), bx + 7, by + (bh - 8) / 2,
                    editing ? -4745994 : -1183753, false);
            if (interactive) optHits.add(new Object[]{new Rect(bx, by, bw, bh), s});
        }
    }

    private void renderPicker(class_332 ctx, int mx, int my) {
        int pw = 192, ph = 172;
        // The picker opens left of the swatch, clamped to the slab with a 6 px margin. The left
        // clamp is applied last, so it wins when the slab is narrower than the picker.
        int px = Math.max(winX + 6, Math.min(pickAnchorX - pw - 8, winX + W - pw - 6));
        int py = Math.max(winY + 6, Math.min(pickAnchorY - 20, winY + H - ph - 6));
        pickerPanel = new Rect(px, py, pw, ph);
        picker.render(ctx, field_22793, px, py, mx, my);
        int now = picker.argb();
        // lastApplied is shared across pickers and starts at 0, so the first frame of a picker
        // writes its colour unless it equals the last value written.
        if (now != lastApplied) { lastApplied = now; applyPick(); } // write only when the colour changed
    }

    // ===== toggle switch (options panel) =====

    private void drawSwitch(class_332 ctx, int x, int y, int w, int h, float anim) {
        Round.rect(ctx, x, y, w, h, 6, 520752149);
        if (anim > 0) Round.rect(ctx, x, y, w, h, 6, Theme.alpha(-4745994, (int) (70 * anim)));
        Round.framed(ctx, x, y, w, h, 6, 0, Theme.mix(620756991, Theme.alpha(-4745994, 170), anim));
        int knob = h - 6;
        // Clamped so an animation value outside 0..1 cannot push the knob past the track.
        float travel = Math.max(0f, Math.min(1f, anim));
        // Example: w 40 and h 18 give a 12 px knob moving from x + 3 to x + 25.
        int kx = x + 3 + Math.round(travel * (w - knob - 6));
        Round.rect(ctx, kx, y + 4, knob, knob, 4, 0x40000000);                  // shadow
        Round.rect(ctx, kx, y + 3, knob, knob, 4, -1183753);                    // knob
    }

    // ===== checkbox (card corner) =====

    private void drawCheck(class_332 ctx, int x, int y, int s, float anim, boolean hover) {
        // Flat fill blending empty (dark) → on (blue).
        int fill = Theme.mix(-14276036, -4745994, anim);
        // The hover tint shows only while the box is mostly off.
        if (hover && anim < 0.5f) fill = Theme.mix(fill, -4745994, 0.30f);
        Round.framed(ctx, x, y, s, s, 5, fill,
                Theme.mix(Theme.alpha(-4745994, 130), fill, anim));
        // Below 0.02 no tick is drawn, so an almost-off box stays empty.
        if (anim <= 0.02f) return;

        // The tick fades in faster than the fill: at anim 0.5 its alpha is 255 * 0.7, about 178.
        int mark = Theme.alpha(-15460570, Math.round(255 * Math.min(1f, anim * 1.4f)));
        float cx = x + s / 2f, cy = y + s / 2f, k = anim;
        Round.stroke(ctx, cx - 3.5f, cy, cx - 1.0f, cy + 2.5f * k, 2, mark);          // short leg down
        Round.stroke(ctx, cx - 1.0f, cy + 2.5f * k, cx + 3.5f * k, cy - 3.0f * k, 2, mark); // long leg up
    }

    private List<dev.weldera.aurora.module.Module> filter() {
        // The match is case-insensitive and ignores surrounding spaces; an empty query keeps every
        // module.
        String q = query.toLowerCase(Locale.ROOT).trim();
        List<dev.weldera.aurora.module.Module> out = new ArrayList<>();
        for (var m : Aurora.INSTANCE.getModuleManager().getModules()) {
            if (!q.isEmpty()
                    && !m.getName().toLowerCase(Locale.ROOT).contains(q)
                    && !m.getDescription().toLowerCase(Locale.ROOT).contains(q)
                    && !m.getCategory().displayName.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(m);
        }
        // List.sort is stable, so names equal when lowercased keep the manager's order.
        out.sort(Comparator.comparing(mm -> mm.getName().toLowerCase(Locale.ROOT)));
        return out;
    }

    private String trim(String s, int maxW) {
        if (field_22793.method_1727(s) <= maxW) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private static String fmtNum(NumberSetting n) {
        double v = n.getValue();
        // Increments of 1 or more show rounded whole numbers; finer ones show two decimals, e.g.
        // 1.234 becomes "1.23".
        return n.getIncrement() >= 1 ? String.valueOf((int) Math.round(v))
                : String.format(Locale.ROOT, "%.2f", v);
    }

    private static String pretty(String enumName) {
        // Names under 3 chars are left as they are; otherwise "FAST_MODE" becomes "Fast mode".
        return enumName.length() < 3 ? enumName
                : enumName.charAt(0) + enumName.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (closing()) return true;
        double mx = vx(click.comp_4798()), my = vx(click.comp_4799());
        int button = click.method_74245();

        // While listening, any mouse button except the left one becomes the bind. Mouse codes are
        // stored in the same field as key codes. A left-click only cancels, and the click is never
        // passed on.
        if (listeningBind != null) {
            if (button != 0) { listeningBind.setKey(button); save(); } // mouse bind; LMB ignored while listening
            listeningBind = null; // any click ends the listen — swallowed
            return true;
        }
        // An open picker takes every click; a click it does not use closes it.
        if (pickerFor != null) return pickerClick(mx, my);

        // Header targets are tested before the options panel, so the nav, crash prompt and chips
        // stay clickable in both views.
        if (Nav.click(mx, my, Nav.Dest.MODULES)) return true;

        // Crash-report prompt (only while a report is waiting).
        if (crashSend.has(mx, my)) { CosmeticsSync.sendCrash(CrashReports.pending()); CrashReports.dismiss(); return true; }
        if (crashHide.has(mx, my)) { CrashReports.dismiss(); return true; }

        // Social/utility chips.
        if (HeaderChips.click(chips, this, mx, my)) return true;

        // Scrollbar: grab the thumb (keep your grab point) or jump-and-grab on the track.
        if (trackSpan > 0 && mx >= barX - 3 && mx <= barX + barW + 3
                && my >= trackTop && my <= trackTop + trackSpan) {
            draggingScroll = true;
            // Grabbing the thumb keeps the offset; clicking the bare track centres the thumb under
            // the cursor and jumps there.
            if (my >= barY && my <= barY + barH) grabDy = (int) (my - barY);
            else { grabDy = barH / 2; dragScrollTo(my); }
            return true;
        }

        // The options panel handles its own clicks and scroll range.
        if (optionsFor != null) return optionsClick(mx, my, button);

        // Any click that reaches this point unfocuses the search unless it lands in the field.
        searchFocused = searchRect.has(mx, my);
        if (searchFocused) return true;

        for (Object[] c : cardHits) {
            if (!((Rect) c[0]).has(mx, my)) continue;
            var m = (dev.weldera.aurora.module.Module) c[1];
            Rect toggle = (Rect) c[2], gear = (Rect) c[3];
            // Only a left-click on the visible part of the checkbox toggles. If the checkbox was
            // clipped away (null), or another button is used, the click opens the options instead.
            // Grid toggles save the config without calling onSettingsChanged.
            if (button == 0 && toggle != null && toggle.has(mx, my)) { m.toggle(); ConfigManager.save(); }
            else { gridScroll = scroll; optionsFor = m; scrollTarget = 0; scroll = 0; activeTab = null; subFor = null; }
            return true; // clicking anywhere except the toggle opens its options
        }
        return super.method_25402(click, doubled);
    }

    private boolean optionsClick(double mx, double my, int button) {
        // A right-click anywhere closes the panel before the row loop runs, so every later check
        // here only ever sees other buttons.
        if (button == 1) { closeOptions(); return true; }   // right-click anywhere closes the options panel
        if (backRect.has(mx, my)) {
            if (subFor != null) {
                // Back from a submenu always returns to the module's root list, not to an
                // enclosing submenu.
                subFor = null; scrollTarget = 0; scroll = 0; clearEdits();
            } else closeOptions();
            return true;
        }
        // Sub-setting chevron click drills into that parent's children.
        for (Object[] h : subHits) {
            if (((Rect) h[0]).has(mx, my)) {
                subFor = (dev.weldera.aurora.module.setting.Setting) h[1];
                scrollTarget = 0; scroll = 0; clearEdits();
                return true;
            }
        }
        for (Object[] h : tabHits) {
            if (((Rect) h[0]).has(mx, my)) {
                activeTab = (String) h[1]; scrollTarget = 0; scroll = 0; clearEdits();
                return true;
            }
        }
        // The master toggle saves the config without calling onSettingsChanged.
        if (masterRect.has(mx, my)) { optionsFor.toggle(); ConfigManager.save(); return true; }
        if (resetRect.has(mx, my)) {
            if (subFor != null) {
                dev.weldera.aurora.module.Module.resetDeep(subFor);
            } else optionsFor.resetDefaults(activeTab); // scoped to the visible tab
            clearEdits();
            save();
            return true;
        }
        for (Object[] o : optHits) {
            Rect r = (Rect) o[0];
            if (!r.has(mx, my)) continue;
            Setting s = (Setting) o[1];
            // RMB on a row with children drills into them.
            if (button == 1 && s.hasChildren()) { subFor = s; scrollTarget = 0; scroll = 0; clearEdits(); return true; }
            // Actions run without saving.
            if (s instanceof ActionSetting act) { act.run(); return true; }
            if (s instanceof BooleanSetting b) { b.toggle(); save(); }
            else if (s instanceof NumberSetting n) { draggingSlider = n; sliderX = r.x(); sliderW = r.w(); dragSliderTo(mx); }
            else if (s instanceof EnumSetting<?> e) { e.cycle(1); save(); }
            else if (s instanceof ColorSetting c) openPicker(c, r);
            else if (s instanceof KeybindSetting k) { listeningBind = k; editingString = null; }
            else if (s instanceof StringSetting str) { editingString = str; listeningBind = null; }
            return true;
        }
        // Clicks that hit nothing are still consumed.
        return true; // swallow all clicks while open so nothing bleeds through to the grid
    }

    /** Drop the active bind listen and string edit. */
    private void clearEdits() { listeningBind = null; editingString = null; }

    private void closeOptions() {
        optionsFor = null;
        // Restores the grid position saved when the options opened.
        scroll = scrollTarget = gridScroll;
        clearEdits();
        activeTab = null;
        subFor = null;
        applyDeferred();
    }

    /** Lets the Cobweb module apply any changes it marked as pending. */
    private void applyDeferred() {
        CobwebModule cob = CobwebModule.get();
        if (cob != null) cob.consumeDirty();
    }

    /** Fallback for any close path that isn't the in-screen back/escape handler. */
    @Override
    public void method_25432() {
        applyDeferred();
        super.method_25432();
    }

    private void openPicker(ColorSetting c, Rect swatch) {
        pickerFor = c;
        picker.set(c.getARGB(), c.hasAlpha()); // alpha row only when the setting has alpha
        pickAnchorX = swatch.x();
        pickAnchorY = swatch.y();
    }
    /** Mirror the picker colour into its setting and save. */
    private void applyPick() {
        if (pickerFor == null) return;
        pickerFor.setARGB(picker.argb());
        save();
    }
    private boolean pickerClick(double mx, double my) {
        if (picker.mouseClicked(mx, my)) { applyPick(); return true; }
        pickerFor = null; // click not taken by the picker — close it, swallowing the click
        return true;
    }

    private void dragSliderTo(double mx) {
        if (draggingSlider == null || sliderW <= 0) return;
        // Example: sliderX 300, width 104 and mx 352 give 0.5; a 0..10 range then sets 5. The
        // config is saved on every drag step.
        float frac = clamp01((float) (mx - sliderX) / sliderW);
        draggingSlider.setValue(draggingSlider.getMin() + frac * (draggingSlider.getMax() - draggingSlider.getMin()));
        save();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (closing()) return true;
        // Each wheel notch moves 24 px; positive vertical input scrolls up.
        scrollTarget = Math.max(0, Math.min(scrollTarget - (float) vertical * 24f, maxScroll));
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (closing()) return true;
        // Every drag step inside the picker writes the colour and saves.
        if (pickerFor != null) { picker.mouseDragged(vx(click.comp_4798()), vx(click.comp_4799())); applyPick(); return true; }
        if (draggingScroll) { dragScrollTo(vx(click.comp_4799())); return true; }
        if (draggingSlider != null) { dragSliderTo(vx(click.comp_4798())); return true; }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (pickerFor != null) { picker.mouseReleased(); return true; } // picker swallows all buttons
        if (draggingScroll) { draggingScroll = false; return true; }
        if (draggingSlider != null) { draggingSlider = null; return true; }
        return super.method_25406(click);
    }

    /** Map a virtual cursor y to scroll position, preserving your grab point on the thumb. */
    private void dragScrollTo(double my) {
        int span = trackSpan - barH;
        // Returns when the thumb fills the track, which also avoids dividing by zero.
        if (span <= 0) return;
        float frac = clamp01((float) (my - trackTop - grabDy) / span);
        // Example: a 200 px track and an 80 px thumb leave 120 px; a cursor 60 px in, after the
        // grab offset, gives half of maxScroll.
        scroll = scrollTarget = frac * maxScroll; // set both — no easing lag while dragging
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (closing()) return true;
        int key = input.comp_4795();
        // The picker sees keys first; keys it does not use fall through, so Esc then closes it at
        // 821.
        if (pickerFor != null && picker.keyPressed(key, input.comp_4797())) { applyPick(); return true; }

        if (listeningBind != null) {
            // Esc stores -1, which keyName shows as "None" and clashFor treats as unbound.
            listeningBind.setKey(key == 256 ? -1 : key); // Esc = no bind
            listeningBind = null;
            save();
            return true;
        }
        if (editingString != null) {
            if (key == 259) { editingString.backspace(); save(); return true; }            // Backspace
            if (Clip.isPaste(key, input.comp_4797())) {                                     // paste
                editingString.append(Clip.paste()); save(); return true;
            }
            if (Clip.isCopy(key, input.comp_4797())) {                                      // copy
                Clip.copy(editingString.getValue()); return true;
            }
            // Enter, keypad Enter and Esc all end the edit and save. Esc here does not go on to
            // close anything.
            if (key == 257 || key == 335 || key == 256) { editingString = null; save(); return true; } // Enter / Esc
            return true; // swallow other keys so the grid shortcuts don't fire mid-edit
        }
        if (key == 256) {                                       // Escape peels back one layer at a time
            if (pickerFor != null) { pickerFor = null; return true; }
            // Esc peels back one layer per press: picker, then submenu, then options panel, then
            // the screen itself.
            if (subFor != null)    { subFor = null; scrollTarget = 0; scroll = 0; clearEdits(); return true; }
            if (optionsFor != null) { closeOptions(); return true; }
            // Leaves directly, without the close animation that method_25419 starts.
            if (field_22787 != null) field_22787.method_1507(null); // close the GUI
            return true;
        }
        if (searchFocused) {
            // Backspace on an empty query does nothing but is still consumed.
            if (key == 259) { if (!query.isEmpty()) query = query.substring(0, query.length() - 1); return true; }
            if (Clip.isPaste(key, input.comp_4797())) {
                // Pasting keeps the query within the same 40-char limit used for typing.
                query = Clip.paste(query, 40); return true;
            }
            if (Clip.isCopy(key, input.comp_4797())) {
                Clip.copy(query); return true;
            }
            // Enter only leaves the field; the query stays.
            if (key == 257 || key == 335) { searchFocused = false; return true; }
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Only the first char of the input goes to the picker.
        if (pickerFor != null && !input.method_74226().isEmpty() && picker.charTyped(input.method_74226().charAt(0))) {
            applyPick();
            return true;
        }
        // Each accepted input is appended whole and saved at once.
        if (editingString != null && input.method_74227()) { editingString.append(input.method_74226()); save(); return true; }
        if (searchFocused && input.method_74227() && query.length() < 40) { query += input.method_74226(); return true; }
        return super.method_25400(input);
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** Every other bind a press of {@code code} also fires — other modules' toggle keys first,
     *  otherwise the first vanilla key bound to it. Clashes only warn. */
    private String clashFor(int code, KeybindSetting self) {
        if (code == -1) return null;
        List<String> hits = new ArrayList<>();
        for (var m : Aurora.INSTANCE.getModuleManager().getModules())
            if (m.getToggleKey() != self && m.getToggleKey().getKey() == code) hits.add(m.getName());
        // Vanilla key binds are checked only when no module clashes, and only the first match is
        // named.
        if (hits.isEmpty()) {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1690 != null) for (class_304 kb : mc.field_1690.field_1839)
                if (AuroraKeys.codeOf(kb) == code) {
                    hits.add(class_1074.method_4662(kb.method_1431(), new Object[0]));
                    break;
                }
        }
        return hits.isEmpty() ? null : String.join(", ", hits);
    }

    private static String keyName(int key) {
        if (key == -1) return "None";
        // GLFW names only printable keys; the others fall back to the fixed labels below, left and
        // right modifiers alike.
        String n = GLFW.glfwGetKeyName(key, 0);
        if (n != null && !n.isEmpty()) return n.toUpperCase(Locale.ROOT);
        return switch (key) {
            case 340, 344 -> "Shift";
            case 341, 345 -> "Ctrl";
            case 342, 346 -> "Alt";
            case 258 -> "Tab"; case 32 -> "Space";
            default -> "Key " + key;
        };
    }
}

/*
 * Draws a Profiles window with a scrolling list of saved profiles, a detail card for the selected
 * one and a bottom toolbar for naming, saving and importing profiles. Each render pass lays
 * everything out in virtual units and rebuilds the hit rectangles (back, name, save, import and
 * the row, action and chip lists). The click handler then tests the pointer, converted to the same
 * units, against the rectangles from the last drawn frame. The shared fields selected, renaming,
 * namingNew, confirmDelete and status carry the interaction state between frames, clicks and key
 * presses. Profile changes go through PresetManager, and refresh() then re-reads the list while
 * keeping the selection by directory.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.preset.Preset;
import dev.weldera.aurora.preset.PresetInclude;
import dev.weldera.aurora.preset.PresetManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The Profiles screen: a scrolling list of saved profiles on the left, a detail
 * card for the selection, and a toolbar at the bottom for saving a new profile
 * or importing one from a code.
 */
public final class PresetsScreen extends class_437 implements GlassScreen {

    /**
     * Passes the current panel size and corner radius to GlassScreen.centred; because W and H are
     * re-read every frame, this tracks the size last drawn.
     */
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }


    private static final int RAD = 12;

    /** Laid out in virtual GUI units and scaled when drawn, so the panel keeps a
     *  stable size and the type crispness at every Minecraft GUI Scale. */
    private int W = Theme.winW(), H = Theme.winH();
    /**
     * Layout constants in virtual units: outer margin, rail width, row height, gap between the
     * rail and the detail card, and button height. Rows sit ROW_H + 4 apart.
     */
    private static final int PAD = 16, RAIL_W = 210, ROW_H = 34, GUTTER = 18, BTN_H = 22;

    /**
     * Converts a GUI coordinate to virtual units; every mouse position passes through this before
     * hit tests, so it lines up with the rectangles laid out in virtual units.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    private final class_437 parent;
    private int winX, winY;

    /**
     * has() is inclusive on all four edges, so Rect(10, 10, 20, 20) contains the point (30, 30).
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /**
     * Placeholder rectangle held by the toolbar and back-button fields until the first frame
     * replaces them.
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private static final PresetInclude[] INCLUDES = PresetInclude.values();
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault());

    private Rect backRect = NOWHERE, nameRect = NOWHERE, saveRect = NOWHERE, importRect = NOWHERE;
    /**
     * A "rename" entry covers the pencil and a "select" entry covers the rest of the row. While a
     * row is being edited, "renaming" covers the whole row so clicks inside it keep the editor
     * open.
     */
    private final List<Object[]> rowHits = new ArrayList<>();   // [Rect, Preset, "select"|"rename"|"renaming"]

    private final List<Object[]> actHits = new ArrayList<>();   // [Rect, String action]
    private final List<Object[]> chipHits = new ArrayList<>();  // [Rect, PresetInclude]

    /**
     * Empty until refresh() runs; selected may be null whenever the list is empty.
     */
    private List<Preset> profiles = List.of();
    private Preset selected;
    private String status = "";

    /** What a saved preset will capture — every category by default. */
    private final EnumSet<PresetInclude> capture = EnumSet.allOf(PresetInclude.class);

    /**
     * newName and namingNew are the text and focus of the new-profile field. renaming is the
     * profile whose name is being edited, or null, and renameText is its edit buffer.
     */
    private String newName = "";
    private boolean namingNew;
    private Preset renaming;
    private String renameText = "";
    /**
     * Profile armed for deletion by a first Delete click; a second click on the same profile
     * removes it.
     */
    private Preset confirmDelete;

    /**
     * System.nanoTime() of the first rendered frame, or 0 until then, used to time the opening
     * motion.
     */
    private long openedAt;


    /**
     * scroll eases toward scrollTarget each frame. maxScroll is recomputed by renderRail and also
     * clamps wheel input between frames.
     */
    private float scroll, scrollTarget, maxScroll;

    /**
     * Hit info from the last HeaderChips.render, handed back to HeaderChips.click.
     */
    private HeaderChips.Hit chips;


    public PresetsScreen() { this(null); }

    public PresetsScreen(class_437 parent) {
        super(class_2561.method_43470("Profiles"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Reloads the profile list whenever this override runs.
        refresh();
    }

    /**
     * Matches the old selection by dir rather than by object, so the selection survives the list
     * being rebuilt. If that dir is gone, it falls back to the first profile, or to null when the
     * list is empty.
     */
    private void refresh() {
        profiles = PresetManager.list();
        if (selected != null) {
            Preset was = selected;
            selected = null;
            for (Preset p : profiles) {
                // The loop does not break, so if two entries share a dir the last one wins.
                if (p.dir.equals(was.dir)) selected = p;
            }
        }
        if (selected == null && !profiles.isEmpty()) selected = profiles.get(0);
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 fx, int mouseX, int mouseY, float tickDelta) {
        // Frosted backdrop and a mark for the blur shader
        Glass.backdrop(fx, field_22789, field_22790);
        Glass.mark(fx);
        HudScale.push(fx);   // lay out in virtual units, then scale to the GUI

        // Re-read the window each frame so a Minecraft GUI Scale change resizes
        // the panel live instead of leaving it stuck at the size it opened at.
        W = Theme.winW();
        H = Theme.winH();

        // Centres the panel in virtual space; for example, a virtual width of 960 and a W of 800
        // give a winX of 80.
        int mx = (int) v(mouseX), my = (int) v(mouseY);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;

        // Shared opening motion, timed from the first frame.
        if (openedAt == 0L) openedAt = System.nanoTime();
        // The flag from Chrome.begin must reach Chrome.end, so every draw call of the window sits
        // between the two.
        boolean entering = Chrome.begin(fx, openedAt, winX, winY, W, H);

        // Titlebar

        Glass.panel(fx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);
        int bs = BTN_H;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(fx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD,
            bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        fx.method_25300(field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
        fx.method_51433(field_22793, "Profiles", winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);

        Nav.render(fx, field_22793, winX + W - PAD, winY + 23, Nav.Dest.PROFILES, mx, my);

        chips = HeaderChips.render(fx, field_22793, winX, winY, W, Nav.leftEdge(), mx, my);

        // Each of these three calls clears and refills its own hit list, so clicks are resolved
        // against exactly what was last drawn.
        renderRail(fx, mx, my);

        renderDetail(fx, mx, my);

        renderBottom(fx, mx, my);

        Chrome.end(fx, entering);
        HudScale.pop(fx);   // close the GUI-scaled region
    }

    /**
     * Vertical band shared by the rail and the detail card. The bottom leaves room for the toolbar
     * plus a 12-unit gap; with winY 100 and H 500 the band is 146..550.
     */
    private int listTop() { return winY + 46; }
    private int listBottom() { return winY + H - PAD - BTN_H - 12; }

    private void renderRail(class_332 fx, int mx, int my) {
        rowHits.clear();
        int x = winX + PAD;
        int top = listTop(), bottom = listBottom();

        if (profiles.isEmpty()) {
            // Zeroing maxScroll stops the wheel from scrolling. Returning here adds no row hits,
            // so clicks on the empty rail do nothing.
            maxScroll = 0f;
            Glass.of(fx).rect(x, top, RAIL_W, bottom - top).radius(RAD).style(Glass.WELL).submit();
            if (!Glass.available()) Round.rect(fx, x, top, RAIL_W, bottom - top, RAD, 0x1F0A0C15);
            Round.framed(fx, x, top, RAIL_W, bottom - top, RAD, 0, 0x24FFFFFF);
            fx.method_51433(field_22793, "No profiles yet", x + 14, top + 14, 0xFF8A90A6, false);
            fx.method_51433(field_22793, "Name one below and save.", x + 14, top + 28, Theme.alpha(0xFF8A90A6, 150), false);
            return;
        }

        // The rail scrolls when there are more profiles than fit.
        int contentH = profiles.size() * (ROW_H + 4) - 4;
        maxScroll = Math.max(0, contentH - (bottom - top));
        // Re-clamps the target in case the list shrank. The offset then moves 35% of the remaining
        // distance per frame and snaps once within half a unit, so it stops instead of creeping
        // forever.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        // When the list scrolls, rows narrow by 8 to leave room for the 4-wide scrollbar at the
        // rail's right edge.
        int gutter = maxScroll > 0 ? 8 : 0;
        int rw = RAIL_W - gutter;
        String active = PresetManager.active();
        // Row drawing is bounded to the rail band, and only rows overlapping the band are drawn at
        // all.
        Round.clipRows(fx, x, top, x + RAIL_W, bottom);
        int y = top - (int) scroll;
        for (Preset p : profiles) {
            if (y + ROW_H >= top && y <= bottom) drawRow(fx, p, x, y, rw, mx, my, active);
            y += ROW_H + 4;
        }
        fx.method_44380();

        if (maxScroll > 0) {
            int trackH = bottom - top;
            // The thumb length is proportional to how much of the content is visible, with a
            // minimum of 24. With trackH 404 and contentH 452, barH is 361, and barY moves through
            // the remaining 43 units as scroll goes from 0 to maxScroll.
            int barH = Math.max(24, (int) ((float) trackH * trackH / (float) contentH));
            int barY = top + Math.round((trackH - barH) * (scroll / maxScroll));
            Round.rect(fx, x + RAIL_W - 4, top, 4, trackH, 2, Theme.alpha(0xFFFFFFFF, 40));
            Round.rect(fx, x + RAIL_W - 4, barY, 4, barH, 2, Theme.alpha(0xFFFFFFFF, 130));
        }
    }

    private void drawRow(class_332 fx, Preset p, int x, int y, int w, int mx, int my, String active) {
        // Selection is matched by dir, while the active marker below compares names against
        // PresetManager.active().
        boolean sel = selected != null && selected.dir.equals(p.dir);
        // Hover also requires the pointer inside the list band, so row parts scrolled out of view
        // do not highlight.
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + ROW_H
            && my >= listTop() && my <= listBottom();

        Glass.tile(fx, x, y, w, ROW_H, 6, sel ? Glass.CARD_ON : Glass.CARD,
            sel ? Theme.alpha(0xFFB794F6, 55) : (hov ? 0x24FFFFFF : 0x14FFFFFF), hov ? 1f : 0f);

        int tx = x + 10;
        boolean isActive = p.name.equals(active);
        if (isActive) {
            Round.rect(fx, tx, y + ROW_H / 2 - 2, 4, 4, 2, 0xFFB794F6);
            tx += 10;
        }

        int pencilW = 18;
        // In rename mode the row becomes a text field. The whole row is registered as a "renaming"
        // hit and the method returns early, so that row has no select or pencil hit.
        if (renaming != null && renaming.dir.equals(p.dir)) {
            Round.rect(fx, tx - 2, y + 6, w - (tx - x) - 8, 22, 4, 0x1F0A0C15);
            String shown = trim(renameText, w - (tx - x) - 20) + (Theme.caretOn() ? "_" : "");
            fx.method_51433(field_22793, shown, tx + 2, y + 13, 0xFFEDEFF7, false);
            Rect field = clip(new Rect(x, y, w, ROW_H));
            if (field != null) rowHits.add(new Object[]{field, p, "renaming"});
            return;
        }

        fx.method_51433(field_22793, trim(p.name, w - (tx - x) - pencilW - 12), tx, y + 8,
            sel ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
        fx.method_51433(field_22793, trim(p.changesSummary(), w - (tx - x) - pencilW - 12), tx, y + 19,
            Theme.alpha(0xFF8A90A6, 170), false);

        // Rename pencil at the right end of each row.
        int px = x + w - pencilW - 6, py = y + 10;
        boolean phov = mx >= px && mx <= px + pencilW && my >= py && my <= py + 14
            && my >= listTop() && my <= listBottom();
        if (phov) Round.rect(fx, px, py, pencilW, 14, 4, 0x24FFFFFF);
        fx.method_25300(field_22793, "\u270e", px + pencilW / 2, py + 3,
            phov ? 0xFFEDEFF7 : Theme.alpha(0xFF8A90A6, 160));

        // The body hit stops 4 units short of the pencil, so the two regions never overlap. Both
        // are clipped to the band, so clicks on hidden parts of a row are ignored.
        Rect body = clip(new Rect(x, y, w - pencilW - 10, ROW_H));
        if (body != null) rowHits.add(new Object[]{body, p, "select"});
        Rect pencil = clip(new Rect(px, py, pencilW, 14));
        if (pencil != null) rowHits.add(new Object[]{pencil, p, "rename"});
    }

    /**
     * Trims a rectangle vertically to the list band, or returns null if nothing is left. For
     * example, a row at y 130 with height 34 and a top of 146 becomes y 146 with height 18.
     */
    private Rect clip(Rect r) {
        int t = Math.max(r.y, listTop());
        int b = Math.min(r.y + r.h, listBottom());
        return b > t ? new Rect(r.x, t, r.w, b - t) : null;
    }

    private void renderDetail(class_332 fx, int mx, int my) {
        actHits.clear();
        // The card starts after the rail and the gutter, and stretches to the right padding.
        int cardX = winX + PAD + RAIL_W + GUTTER;
        int cardW = (winX + W - PAD) - cardX;
        int top = listTop(), bottom = listBottom();

        Glass.of(fx).rect(cardX, top, cardW, bottom - top).radius(RAD).style(Glass.WELL).submit();
        if (!Glass.available()) Round.rect(fx, cardX, top, cardW, bottom - top, RAD, 0x1F0A0C15);
        Round.framed(fx, cardX, top, cardW, bottom - top, RAD, 0, 0x24FFFFFF);

        int x = cardX + 14, w = cardW - 28, y = top + 14;

        if (selected == null) {
            fx.method_51433(field_22793, "Nothing selected", x, y + 6, 0xFF8A90A6, false);
            fx.method_51433(field_22793, "Pick a profile from the list.", x, y + 20, Theme.alpha(0xFF8A90A6, 150), false);
            // With nothing selected the status (a refused save or import) still shows.
            if (!status.isEmpty()) fx.method_51433(field_22793, trim(status, w), x, y + 40, 0xFF8A90A6, false);
            return;
        }

        fx.method_51433(field_22793, trim(selected.name, w), x, y, 0xFFEDEFF7, false);
        // A createdAt of 0 or less shows a bare "Saved". Otherwise the epoch milliseconds are
        // formatted in the system time zone.
        String when = selected.createdAt > 0
            ? "Saved " + WHEN.format(Instant.ofEpochMilli(selected.createdAt)) : "Saved";
        fx.method_51433(field_22793, when, x, y + 14, Theme.alpha(0xFF8A90A6, 180), false);

        int cy = y + 36;
        fx.method_51433(field_22793, "Holds", x, cy, 0xFF9AA0B4, false);
        int chipX = x, chipY = cy + 14;
        for (PresetInclude inc : INCLUDES) {
            // These chips only show which categories the selected profile holds; no hit is
            // registered, so they cannot be clicked.
            boolean on = selected.includes.contains(inc);
            int cw = field_22793.method_1727(inc.label) + 16;
            Round.rect(fx, chipX, chipY, cw, 16, 5,
                on ? Theme.alpha(0xFFB794F6, 60) : Theme.alpha(0xFFFFFFFF, 16));
            fx.method_25300(field_22793, inc.label, chipX + cw / 2, chipY + 4,
                on ? 0xFFEDEFF7 : Theme.alpha(0xFF8A90A6, 130));
            chipX += cw + 6;
        }

        if (PresetManager.needsRestart(selected))
            fx.method_51433(field_22793, "Mod configs need a restart to fully apply.", x, chipY + 26, Theme.alpha(0xFF8A90A6, 170), false);

        // The three actions share one row; Share code gets a wider button.
        int by = chipY + 48, bw = 96;
        // True after a first Delete click on this same profile. It switches the label to "Sure?"
        // and the accent to red.
        boolean pending = confirmDelete != null && confirmDelete.dir.equals(selected.dir);
        String[][] buttons = {{"Apply", "apply"}, {"Share code", "share"}, {pending ? "Sure?" : "Delete", "delete"}};
        int bx = x;
        for (String[] b : buttons) {
            // The share button is 20 units wider than the others, and each button advances bx by
            // its own width plus 8.
            int width = "share".equals(b[1]) ? bw + 20 : bw;
            boolean hov = mx >= bx && mx <= bx + width && my >= by && my <= by + BTN_H;
            boolean danger = "delete".equals(b[1]), primary = "apply".equals(b[1]);
            int accent = danger && pending ? 0xFFE05C5C : (primary ? 0xFFB794F6 : 0);
            // A separate animated value is kept per action key. It blends the fill and raises the
            // accent alpha as it approaches its hover target of 1.
            float t = Anim.to("preset#" + b[1], hov ? 1f : 0f, 26f);
            Glass.tile(fx, bx, by, width, BTN_H, 6, Glass.CARD,
                Theme.mix(0x14FFFFFF, 0x24FFFFFF, t), t);
            if (accent != 0) Round.rect(fx, bx, by, width, BTN_H, 6, Theme.alpha(accent, (int) (40 + 30 * t)));
            Round.framed(fx, bx, by, width, BTN_H, 6, 0, accent == 0 ? 0x24FFFFFF : Theme.alpha(accent, (int) (110 + 70 * t)));
            fx.method_25300(field_22793, b[0], bx + width / 2, by + 7,
                hov || primary || (danger && pending) ? 0xFFEDEFF7 : 0xFF9AA0B4);
            actHits.add(new Object[]{new Rect(bx, by, width, BTN_H), b[1]});
            bx += width + 8;
        }

        if (!status.isEmpty()) fx.method_51433(field_22793, trim(status, w), x, by + 32, 0xFF8A90A6, false);
    }

    private void renderBottom(class_332 fx, int mx, int my) {
        chipHits.clear();
        // The toolbar sits exactly 12 units below listBottom(), matching the gap reserved there.
        int y = winY + H - PAD - BTN_H;
        int x = winX + PAD;
        int fw = 150;

        nameRect = new Rect(x, y, fw, BTN_H);
        Round.rect(fx, x - 1, y - 1, fw + 2, BTN_H + 2, 7, namingNew ? Theme.alpha(0xFFB794F6, 160) : 0x24FFFFFF);
        Round.rect(fx, x, y, fw, BTN_H, 6, 0xFF05070E);
        // The placeholder appears only when the field is empty and unfocused. Once focused, an
        // empty field shows just the caret.
        String shown = newName.isEmpty() && !namingNew ? "New profile name" : newName;
        int color = newName.isEmpty() && !namingNew ? Theme.alpha(0xFF8A90A6, 150) : 0xFFEDEFF7;
        fx.method_51433(field_22793, trim(shown, fw - 16) + (namingNew && Theme.caretOn() ? "_" : ""), x + 8, y + 7, color, false);
        x += fw + 8;

        for (PresetInclude inc : INCLUDES) {
            boolean on = capture.contains(inc);
            int cw = field_22793.method_1727(inc.label) + 14;
            boolean hov = mx >= x && mx <= x + cw && my >= y && my <= y + BTN_H;
            Round.rect(fx, x, y, cw, BTN_H, 6, on ? Theme.alpha(0xFFB794F6, 60) : (hov ? 0x24FFFFFF : 0x14FFFFFF));
            fx.method_25300(field_22793, inc.label, x + cw / 2, y + 7, on ? 0xFFEDEFF7 : Theme.alpha(0xFF8A90A6, 150));
            // These chips toggle what a new save will capture, laid out left to right by label
            // width.
            chipHits.add(new Object[]{new Rect(x, y, cw, BTN_H), inc});
            x += cw + 4;
        }

        int iw = 88;
        // Import is anchored to the right padding and Save sits 8 units to its left, so both stay
        // put as the window resizes.
        importRect = new Rect(winX + W - PAD - iw, y, iw, BTN_H);
        boolean ihov = importRect.has(mx, my);
        Glass.tile(fx, importRect.x(), importRect.y(), iw, BTN_H, 6, Glass.CARD,
            ihov ? 0x24FFFFFF : 0x14FFFFFF, ihov ? 1f : 0f);
        fx.method_25300(field_22793, "Import code", importRect.x() + iw / 2, y + 7, ihov ? 0xFFEDEFF7 : 0xFF9AA0B4);

        int sw = 96;
        saveRect = new Rect(importRect.x() - 8 - sw, y, sw, BTN_H);
        boolean shov = saveRect.has(mx, my);
        Round.rect(fx, saveRect.x(), saveRect.y(), sw, BTN_H, 6,
            shov ? Theme.alpha(0xFFB794F6, 150) : Theme.alpha(0xFFB794F6, 90));
        fx.method_25300(field_22793, "Save new", saveRect.x() + sw / 2, y + 7, 0xFFEDEFF7);
    }

    /**
     * Returns an empty string for a non-positive width. Longer text is cut to maxWidth − 6 and
     * given an ellipsis; with maxWidth 100, about 94 units of text remain before the "…".
     */
    private String trim(String s, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (field_22793.method_1727(s) <= maxWidth) return s;
        return field_22793.method_27523(s, Math.max(0, maxWidth - 6)) + "\u2026";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The header chips and then the navigation get the first chance at the click, both in
        // virtual coordinates.
        if (HeaderChips.click(chips, this, v(click.comp_4798()), v(click.comp_4799()))) return true;

        double nmx = v(click.comp_4798()), nmy = v(click.comp_4799());
        if (Nav.click(nmx, nmy, Nav.Dest.PROFILES)) return true;
        double mx = v(click.comp_4798()), my = v(click.comp_4799());

        // During a rename, a click inside the edited row is swallowed. Any other click commits the
        // rename first and then carries on, so the same click can also select another row or press
        // a button.
        if (renaming != null) {
            for (Object[] r : rowHits) {
                Rect rc = (Rect) r[0];
                if (rc.has(mx, my) && "renaming".equals(r[2])) return true;
            }
            commitRename();
        }

        // Every click that reaches here sets focus from scratch, so clicking anywhere else drops
        // focus from the name field.
        namingNew = nameRect.has(mx, my);

        if (backRect.has(mx, my)) { method_25419(); return true; }

        // Row hits are checked before chips and actions, and the first match wins. Selecting
        // clears a pending delete and the status, while the pencil selects without clearing them.
        for (Object[] r : rowHits) {
            Rect rc = (Rect) r[0];
            if (!rc.has(mx, my)) continue;
            Preset p = (Preset) r[1];
            if ("rename".equals(r[2])) {
                renaming = p;
                renameText = p.name;
                selected = p;
            } else {
                selected = p;
                confirmDelete = null;
                status = "";
            }
            return true;
        }

        for (Object[] c : chipHits) {
            Rect rc = (Rect) c[0];
            if (!rc.has(mx, my)) continue;
            PresetInclude inc = (PresetInclude) c[1];
            // remove returns false when the category is absent, in which case it is added instead,
            // toggling membership.
            if (!capture.remove(inc)) capture.add(inc);
            return true;
        }

        for (Object[] a : actHits) {
            Rect rc = (Rect) a[0];
            if (!rc.has(mx, my)) continue;
            act((String) a[1]);
            return true;
        }

        if (saveRect.has(mx, my)) { saveNew(); return true; }
        if (importRect.has(mx, my)) { importCode(); return true; }

        return super.method_25402(click, doubled);
    }

    /**
     * Every action needs a selection; without one the click is swallowed and nothing happens.
     */
    private void act(String action) {
        if (selected == null) return;
        switch (action) {
            case "apply" -> {
                // The status line shows whatever message PresetManager.load returns.
                status = PresetManager.load(selected);
                confirmDelete = null;
            }
            case "share" -> {
                try {
                    String code = PresetManager.exportCode(selected);
                    if (field_22787 != null) field_22787.field_1774.method_1455(code);
                    status = "Copied the code for \"" + selected.name + "\"";
                } catch (Exception e) {
                    // Any failure while building the code is reported in the status rather than
                    // thrown.
                    status = "Could not build a code: " + e.getMessage();
                }
            }
            case "delete" -> {
                // A first click only arms the delete. Nulling selected before refresh() makes
                // refresh fall back to the first remaining profile.
                if (confirmDelete != null && confirmDelete.dir.equals(selected.dir)) {
                    String name = selected.name;
                    PresetManager.delete(selected);
                    selected = null;
                    confirmDelete = null;
                    refresh();
                    status = "Deleted \"" + name + "\"";
                } else {
                    confirmDelete = selected;
                    status = "Click Delete again to remove it. There is no undo.";
                }
            }
        }
    }

    /**
     * Refuses a blank name or an empty capture set. On success it clears the field and its focus,
     * selects the new profile, and refresh() re-finds it by dir.
     */
    private void saveNew() {
        String name = newName.trim();
        if (name.isEmpty()) { status = "Give it a name first."; return; }
        if (capture.isEmpty()) { status = "Pick at least one thing to capture."; return; }
        try {
            Preset p = PresetManager.save(name, capture);
            newName = "";
            namingNew = false;
            selected = p;
            refresh();
            status = "Saved \"" + p.name + "\"";
        } catch (Exception e) {
            status = "Save failed: " + e.getMessage();
        }
    }

    private void importCode() {
        // A null or blank clipboard is refused before PresetManager.importCode runs.
        String code = field_22787 == null ? "" : field_22787.field_1774.method_1460();
        if (code == null || code.isBlank()) { status = "The clipboard is empty."; return; }
        try {
            Preset p = PresetManager.importCode(code);
            selected = p;
            refresh();
            status = "Imported \"" + p.name + "\"";
        } catch (Exception e) {
            status = "Import failed: " + e.getMessage();
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling up (positive vertical) lowers the target by 24 per notch, clamped to the
        // maxScroll of the last frame. From 30, one notch down gives 54, clamped to 48. It applies
        // wherever the pointer is.
        scrollTarget = Math.max(0, Math.min(scrollTarget - (float) vertical * 24f, maxScroll));
        return true;
    }


    /**
     * renaming is cleared first, so every return path closes the editor. An empty or unchanged
     * name is dropped without calling PresetManager.
     */
    private void commitRename() {
        Preset p = renaming;
        renaming = null;
        if (p == null) return;
        String name = renameText.trim();
        if (name.isEmpty() || name.equals(p.name)) return;
        try {
            PresetManager.rename(p, name);
            refresh();
            status = "Renamed to \"" + name + "\"";
        } catch (Exception e) {
            status = "Rename failed: " + e.getMessage();
        }
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Typed characters go to the rename buffer first, then to the new-name field, and
        // otherwise fall through to the default handling.
        if (renaming != null) { renameText += input.method_74226(); return true; }
        if (namingNew) { newName += input.method_74226(); return true; }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // While renaming, every key is consumed. Escape cancels the edit instead of closing the
        // screen, and Backspace drops one char.
        if (renaming != null) {
            // Clipboard paste and copy on the rename field.
            if (Clip.isPaste(key, input.comp_4797())) { renameText += Clip.paste(); return true; }
            if (Clip.isCopy(key, input.comp_4797())) { Clip.copy(renameText); return true; }
            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> renaming = null;
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commitRename();
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (!renameText.isEmpty()) renameText = renameText.substring(0, renameText.length() - 1);
                }
                default -> { }
            }
            return true;
        }
        // Same handling for the new-name field; Escape only drops focus and keeps the typed text.
        if (namingNew) {
            if (Clip.isPaste(key, input.comp_4797())) { newName += Clip.paste(); return true; }
            if (Clip.isCopy(key, input.comp_4797())) { Clip.copy(newName); return true; }
            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> namingNew = false;
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> saveNew();
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (!newName.isEmpty()) newName = newName.substring(0, newName.length() - 1);
                }
                default -> { }
            }
            return true;
        }
        // With no field active, Escape closes the screen through method_25419.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Passes parent, which is null when the screen is built with the no-argument constructor,
        // to field_22787.method_1507.
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}

/*
 * Draws an admin panel with a category rail, a searchable and filterable grid of design tiles, and
 * an inspector for the highlighted design. It turns clicks into availability changes that are
 * written through Cosmetics and then pushed with CosmeticsSync.pushManifest. Each frame recomputes
 * the layout from the theme's window size and rebuilds the hit rectangles and hit lists. The mouse
 * handler tests clicks against those, so a click acts on the layout of the last frame drawn.
 * Availability is an integer per design: 0 offered, 1 locked, 2 off. Category, filter, search
 * text, selection and scroll are fields shared by rendering and input.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.Trails;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.render.PetRenderer;
import dev.weldera.aurora.render.WingRenderer;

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
 * The admin hub for cosmetics, kept separate from the player wardrobe.
 *
 * <ul>
 *   <li>selecting a design highlights it instead of wearing it;</li>
 *   <li>a right-click cycles it offered &rarr; locked &rarr; disabled, and every change is pushed
 *       at once - there is no save button;</li>
 *   <li>the inspector shows how many wear a design and how many have been granted it, fetched on
 *       open, and for a locked design can open granting.</li>
 * </ul>
 */
public final class AdminCosmeticsScreen extends class_437 implements GlassScreen {
    /**
     * One corner radius is shared by the glass ground, the panel, the rail and the inspector, so
     * the background panes line up with what is drawn over them.
     */
    private static final int RAD = 12;
    /** The panel's background panes, derived from the centred panel rect. */
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    /** Read at construction and again every frame. */
    private int W = Theme.winW()       ;
    /**
     * Both sizes start from the theme, but render overwrites them at the start of each frame
     * before any layout. A theme change therefore resizes the panel on the next frame, and
     * glassGround, which reads the same fields, follows it.
     */
    private int H = Theme.winH()        ;

    /**
     * Layout is in HudScale virtual pixels. The grid gets whatever width is left after padding,
     * rail, inspector and both gaps: W - 2*16 - 132 - 12 - 12 - 210 = W - 398, so a 640-wide
     * window leaves 242 for the grid.
     */
    private static final int PAD = 16;
    private static final int RAIL_W = 132;
    private static final int INSPECT_W = 210;
    private static final int COL_GAP = 12;

    /**
     * FIELD_H is the search field's height. BTN_H sizes the state and grant buttons and also
     * places the filter row above the rail's bottom edge.
     */
    private static final int FIELD_H = 24;
    private static final int BTN_H = 22;

    /** The grid's fixed column count and tile size. */
    private static final int COLS = 4;
    /**
     * Each grid row advances TILE_H + TILE_GAP = 82 pixels. The last row's gap is subtracted again
     * when the content height is computed.
     */
    private static final int TILE_H = 74;
    private static final int TILE_GAP = 8;
    private static final int ROW_H = 22;

    /** The seven categories Aurora designs. */
    private enum Cat {
        /**
         * The rail draws the constants in declaration order, because it iterates CATS, which is
         * values().
         */
        WINGS("Wings", "wings"),
        TRAILS("Trails", "trail"),
        HATS("Hats", "hat"),
        PETS("Pets", "pet"),
        EMOTES("Emotes", "emote"),
        KILLFX("Kill effects", "killEffect"),
        MACEFX("Mace effects", "maceEffect");

        final String label;
        /** The category key Cosmetics uses - not the enum name. */
        final String key;

        Cat(final String label, final String key) {
            this.label = label;
            this.key = key;
        }
    }

    /**
     * Cached once so the rail and nothing else allocates a fresh values() array each frame.
     */
    private static final Cat[] CATS = Cat.values();

    /** What the grid is showing. */
    private enum Filter {
        ALL,
        /** Only designs hidden until granted. */
        LOCKED,
        /** Designs switched off for everyone. */
        OFF
    }

    /**
     * FILTER_LABELS is indexed in step with FILTERS, so the two arrays must keep the same order
     * and length.
     */
    private static final Filter[] FILTERS = Filter.values();
    private static final String[] FILTER_LABELS = {"All", "Locked", "Off"};

    /**
     * Shown again when this screen closes.
     */
    private final class_437 parent;

    private int winX;
    private int winY;

    /**
     * Zero until the first frame is drawn, then fixed to that frame's nanoTime and handed to
     * Chrome.begin on every frame.
     */
    private long openedAt;

    private Cat cat = Cat.WINGS;
    private Filter filter = Filter.ALL;
    /**
     * Typed or pasted only while searchFocused, and capped at 32 characters by both input paths.
     * Matched case-insensitively against ids and labels in visible().
     */
    private String query = "";
    /**
     * While true, typed characters, the delete key and clipboard shortcuts edit query. Clicking a
     * tile or a click that hits nothing clears it.
     */
    private boolean searchFocused;

    /** The highlighted design. Nothing gets worn. */
    private String selected = "";

    /** A one-line message for the footer describing the last change. */
    private String status = "";

    /**
     * scroll is the drawn offset, which eases toward scrollTarget. renderGrid recomputes maxScroll
     * each frame, and both the wheel handler and the grid's clamp bound the target by it.
     */
    private float scroll;
    private float scrollTarget;
    private int maxScroll;

    /**
     * Edges are inclusive on both sides, so a 22-wide button accepts 23 pixel columns.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(final double mx, final double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Used for rectangles not yet laid out or hidden. renderInspector resets grantRect to it each
     * frame.
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private Rect backRect = NOWHERE;
    private Rect searchRect = NOWHERE;
    private Rect grantRect = NOWHERE;
    private Rect createRect = NOWHERE;
    /**
     * Each entry pairs a Rect at [0] with its payload at [1]: a Cat, a Filter, a design id or a
     * state integer. The render step that owns a list clears and refills it each frame, and the
     * click handler casts the payload back.
     */
    private final List<Object[]> catHits = new ArrayList<>();
    private final List<Object[]> filterHits = new ArrayList<>();
    private final List<Object[]> tileHits = new ArrayList<>();
    private final List<Object[]> stateHits = new ArrayList<>();

    public AdminCosmeticsScreen(final class_437 parent) {
        super(class_2561.method_43470("Aurora Admin Cosmetics"));
        this.parent = parent;
    }

    /**
     * Requests usage counts on each call. The inspector shows an ellipsis until
     * CosmeticsSync.usage() returns a value.
     */
    @Override
    protected void method_25426() {
        // Ask for fresh usage counts every time the screen opens.
        CosmeticsSync.fetchUsage();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Converts a GUI coordinate into the HudScale virtual space all layout here uses, so mouse
     * positions and hit rectangles are compared in the same units.
     */
    private static double v(final double gui) {
        return HudScale.toVirtual(gui);
    }

    // ==========================================================================
    // Rendering
    // ==========================================================================

    @Override
    public void method_25394(final class_332 ctx, final int gmx, final int gmy, final float delta) {
        // Backdrop and mark are drawn in raw GUI space before HudScale.push. Everything after is
        // virtual until the pop at the end.
        Glass.backdrop(ctx, this.field_22789, this.field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = Theme.winW();
        H    = Theme.winH()     ;
        // The mouse is converted once and truncated to whole virtual pixels for the hover tests in
        // this frame.
        final int mx = (int) v(gmx);
        final int my = (int) v(gmy);

        // Centres the window in the virtual screen. Integer division drops the odd pixel.
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;

        if (this.openedAt == 0L) this.openedAt = System.nanoTime();
        // The flag returned here is passed back to Chrome.end, so both ends of the frame agree on
        // the opening state.
        final boolean entering = Chrome.begin(ctx, this.openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

        renderChrome(ctx, mx, my);

        // The content band starts 46 below the window top, under the header. It ends above the
        // footer line at fy.
        final int top = winY + 46;
        final int bottom = winY + H - PAD - 14;

        final int railX = winX + PAD;
        final int gridX = railX + RAIL_W + COL_GAP;
        final int inspectX = winX + W - PAD - INSPECT_W;
        final int gridW = inspectX - COL_GAP - gridX;

        renderRail(ctx, railX, top, bottom, mx, my);
        this.renderGrid(ctx, gridX, top, gridW, bottom, mx, my);
        this.renderInspector(ctx, inspectX, top, bottom, mx, my);

        // The footer shows the last change's status once one exists, else a fixed hint.
        final int fy = winY + H - PAD - 8;
        Round.rect(ctx, railX, fy + 2, 5, 5, 2, -9707382);
        ctx.method_51433(this.field_22793, this.status.isEmpty()
                ? "Changes are live for everyone the moment you set them."
                : this.status,
                railX + 11, fy, -7696218, false);

        Chrome.end(ctx, entering);

        HudScale.pop(ctx);
    }

    private void renderChrome(final class_332 ctx, final int mx, final int my) {
        // Back button is a 22-pixel square, and its rect is stored for the click handler before it
        // is drawn.
        final int bs = 22;
        this.backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        final boolean bh = this.backRect.has(mx, my);
        Glass.tile(ctx, this.backRect.x(), this.backRect.y(), bs, bs, 7,
                Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "\u2039", this.backRect.x() + bs / 2, this.backRect.y() + 7, -1183753);

        final int tx = winX + PAD + bs + 10;
        ctx.method_51433(this.field_22793, "Cosmetics", tx, winY + 18, -1183753, false);

        // The badge sits 8 pixels right of the title. Its width is the text width plus 10, which
        // leaves 5 pixels each side, matching the text offset cx + 5.
        final int cw = this.field_22793.method_1727("ADMIN") + 10;
        final int cx = tx + this.field_22793.method_1727("Cosmetics") + 8;
        Round.rect(ctx, cx, winY + 15, cw, 13, 4, Theme.alpha(-4745994, 34));
        Round.framed(ctx, cx, winY + 15, cw, 13, 4, 0, Theme.alpha(-4745994, 110));
        ctx.method_51433(this.field_22793, "ADMIN", cx + 5, winY + 18, -4745994, false);

        // New design - opens the creator.
        final String make = "+ New";
        // Width is the text plus 20, so the label's 10-pixel inset centres it. The button is
        // right-aligned against the padding.
        final int mw = this.field_22793.method_1727(make) + 20;
        this.createRect = new Rect(winX + W - PAD - mw, winY + 12, mw, 22);
        final boolean mh = this.createRect.has(mx, my);
        Round.framed(ctx, this.createRect.x(), this.createRect.y(), mw, 22, 6,
                Theme.alpha(-4745994, mh ? 55 : 30), Theme.alpha(-4745994, mh ? 170 : 110));
        ctx.method_51433(this.field_22793, make, this.createRect.x() + 10, this.createRect.y() + 7,
                mh ? -1183753 : -6643532, false);
    }

    private void renderRail(final class_332 ctx, final int x, final int top, final int bottom,
                            final int mx, final int my) {
        // Cleared before redrawing so that rows from an earlier layout never receive clicks.
        this.catHits.clear();
        this.filterHits.clear();

        // When Glass.available() is false, a flat rounded fill is drawn under the frame instead.
        Glass.of(ctx).rect(x, top, RAIL_W, bottom - top).radius(RAD).style(Glass.WELL).submit();
        if (!Glass.available()) Round.rect(ctx, x, top, RAIL_W, bottom - top, RAD, 520752149);
        Round.framed(ctx, x, top, RAIL_W, bottom - top, RAD, 0, 620756991);

        final int px = x + 10;
        final int pw = RAIL_W - 20;

        int y = top + 12;
        label(ctx, "Category", px, y);
        y += 16;

        // Rows are 22 tall and placed 25 apart.
        for (final Cat c : CATS) {
            final Rect r = new Rect(px, y, pw, 22);
            final boolean sel = c == this.cat;
            final boolean hov = r.has(mx, my);
            // Each category has its own Anim key, so every row eases its own hover value toward 1
            // or 0.
            final float t = Anim.to("acat#" + c.name(), hov ? 1f : 0f, 26f);

            // The selected row gets an accent fill and frame. Other rows draw a hover tile only
            // while the eased value is above zero.
            if (sel) {
                Round.rect(ctx, r.x(), r.y(), pw, 22, 6, Theme.alpha(-4745994, 30));
                Round.framed(ctx, r.x(), r.y(), pw, 22, 6, 0, Theme.alpha(-4745994, 130));
            } else if (t > 0f) {
                Glass.tile(ctx, r.x(), r.y(), pw, 22, 6, Glass.CARD, Theme.mix(352321535, 620756991, t), t);
            }
            final int ty = r.y() + 7;

            // A dot marks a category that has flagged designs.
            if (!Cosmetics.adminFlagged(c.key).isEmpty()) {
                // The dot appears when Cosmetics.adminFlagged returns a non-empty result for the
                // category key.
                Round.rect(ctx, r.x() + 6, ty + 2, 4, 4, 1, -1525444);
            }
            ctx.method_51433(this.field_22793, c.label, r.x() + 15, ty, -1183753, false);

            // How many designs the category has.
            final String n = String.valueOf(idsOf(c).size());
            // The count is right-aligned 6 pixels inside the row. idsOf rebuilds the list on every
            // frame to get it.
            ctx.method_51433(this.field_22793, n, r.x() + pw - 6 - this.field_22793.method_1727(n),
                    ty, sel ? -4745994 : -6643532, false);

            this.catHits.add(new Object[]{r, c});
            y += 22 + 3;
        }

        // "Show" filter, pinned to the bottom.
        final int fy = bottom - 10 - BTN_H + 6;
        // The filter row sits at bottom - 26. With pw = 112, each button is (112 - 8) / 3 = 34
        // wide, and three of them with two 4-pixel gaps span 110.
        label(ctx, "Show", px, fy - 13);
        final int bw = (pw - 8) / 3;
        int bx = px;
        for (int i = 0; i < FILTERS.length; i++) {
            final Rect r = new Rect(bx, fy, bw, 16);
            final boolean sel = FILTERS[i] == this.filter;
            final boolean hov = r.has(mx, my);
            final float t = Anim.to("afil#" + i, hov ? 1f : 0f, 26f);
            Glass.tile(ctx, r.x(), r.y(), bw, 16, 4, sel ? Glass.CARD_ON : Glass.CARD,
                    Theme.mix(352321535, 620756991, t), t);
            if (sel) Round.framed(ctx, r.x(), r.y(), bw, 16, 4, 0, Theme.alpha(-4745994, 130));
            ctx.method_25300(this.field_22793, FILTER_LABELS[i], r.x() + bw / 2, r.y() + 4,
                    sel ? -1183753 : -6643532);
            this.filterHits.add(new Object[]{r, FILTERS[i]});
            bx += bw + 4;
        }
    }

    private void renderGrid(final class_332 ctx, final int x, final int top, final int w,
                            final int bottom, final int mx, final int my) {
        // Cleared here so the early return for an empty grid leaves no stale tile targets.
        this.tileHits.clear();

        this.searchRect = new Rect(x, top, w, FIELD_H);
        Glass.of(ctx).rect(x, top, w, FIELD_H).radius(6).style(Glass.WELL)
                .focus(this.searchFocused ? 1f : 0f).submit();
        if (!Glass.available()) Round.rect(ctx, x, top, w, FIELD_H, 6, 520752149);
        Round.framed(ctx, x, top, w, FIELD_H, 6, 0, this.searchFocused ? Theme.alpha(-4745994, 150) : 620756991);
        // When empty and unfocused, shows a placeholder such as "Search wings". While focused,
        // appends an underscore as a caret.
        final String shown = this.query.isEmpty() && !this.searchFocused
                ? "Search " + this.cat.label.toLowerCase(java.util.Locale.ROOT) : this.query + (this.searchFocused ? "_" : "");
        ctx.method_51433(this.field_22793, shown, x + 9, top + 8,
                this.query.isEmpty() && !this.searchFocused ? -7696218 : -1183753, false);

        // The grid starts 8 below the search field.
        final int gy = top + FIELD_H + 8;
        final List<String> ids = visible();
        // With nothing visible, the message follows the filter and maxScroll becomes 0, so the
        // wheel cannot move the target. It returns before any clipping.
        if (ids.isEmpty()) {
            Glass.tile(ctx, x, gy, w, bottom - gy, 12, Glass.CARD, 352321535, 0f);
            ctx.method_25300(this.field_22793, switch (this.filter) {
                        case LOCKED -> "Nothing is locked here.";
                        case OFF -> "Nothing is disabled here.";
                        default -> "Nothing matches that.";
                    },
                    x + w / 2, gy + (bottom - gy) / 2 - 4, -7696218);
            this.maxScroll = 0;
            return;
        }

        // Integer division: w = 242 gives (242 - 24) / 4 = 54 per tile.
        final int tileW = (w - TILE_GAP * (COLS - 1)) / COLS;
        // Ceiling division: 9 ids give (9 + 3) / 4 = 3 rows.
        final int rows = (ids.size() + COLS - 1) / COLS;
        final int viewH = bottom - gy;
        // Three rows make 3*82 - 8 = 238 pixels of content, so a 200-pixel view yields maxScroll
        // 38. Short content yields 0.
        this.maxScroll = Math.max(0, rows * (TILE_H + TILE_GAP) - TILE_GAP - viewH);
        // The target is re-clamped every frame because a filter, search or category change can
        // shrink the content below the old offset.
        this.scrollTarget = Math.max(0f, Math.min(this.scrollTarget, this.maxScroll));
        // Moves 35% of the remaining distance per frame, then snaps once within half a pixel so
        // the value settles exactly.
        this.scroll += (this.scrollTarget - this.scroll) * 0.35f;
        if (Math.abs(this.scrollTarget - this.scroll) < 0.5f) this.scroll = this.scrollTarget;

        Round.clipRows(ctx, x, gy, x + w, bottom);

        // Tiles fill rows left to right. The eased offset is truncated to whole pixels.
        for (int i = 0; i < ids.size(); i++) {
            final int col = i % COLS;
            final int row = i / COLS;
            final int tx = x + col * (tileW + TILE_GAP);
            final int ty = gy + row * (TILE_H + TILE_GAP) - (int) this.scroll;
            // Tiles wholly above or below the view are skipped, so they neither draw nor register
            // hits.
            if (ty + TILE_H < gy || ty > bottom) continue;
            drawTile(ctx, ids.get(i), tx, ty, tileW, mx, my, gy, bottom);
        }

        ctx.method_44380();

        if (this.maxScroll > 0) {
            final int trackH = viewH;
            final int contentH = rows * (TILE_H + TILE_GAP) - TILE_GAP;
            // A 200-pixel track over 400 pixels of content gives a 100-pixel bar. The bar is never
            // shorter than 24.
            final int barH = Math.max(24, (int) ((float) trackH * trackH / contentH));
            // The bar moves in proportion to the offset: scroll 19 of 38 places it (200 - 100) *
            // 0.5 = 50 pixels down.
            final int barY = gy + Math.round((trackH - barH) * (this.scroll / this.maxScroll));
            Round.rect(ctx, x + w - 3, gy, 3, trackH, 1, Theme.alpha(-1, 30));
            Round.rect(ctx, x + w - 3, barY, 3, barH, 1, Theme.alpha(-1, 120));
        }
    }

    private void drawTile(final class_332 ctx, final String id, final int x, final int y,
                          final int w, final int mx, final int my, final int top, final int bottom) {
        // Hover also requires the cursor inside the grid band, so a tile scrolled partly under the
        // search field cannot highlight from outside the view.
        final boolean sel = id.equals(this.selected);
        final boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + TILE_H
                && my >= top && my <= bottom;
        // The key includes the category key as well as the id, so equal ids in two categories
        // animate separately.
        final float t = Anim.to("atile#" + cat.key + id, hov ? 1f : 0f, 26f);

        Glass.tile(ctx, x, y, w, TILE_H, 6, sel ? Glass.CARD_ON : Glass.CARD,
                Theme.mix(352321535, 620756991, t), t);
        if (sel) {
            Round.rect(ctx, x, y, w, TILE_H, 6, Theme.alpha(-4745994, 26));
            Round.framed(ctx, x, y, w, TILE_H, 6, 0, Theme.alpha(-4745994, 150));
        }

        // Read fresh each frame, so a change made by a click shows on the next frame.
        final int state = Cosmetics.adminStateOf(cat.key, id);

        // The state is the tile's top stripe: amber for locked, red for off.
        if (state != 0) {
            Round.rect(ctx, x + 6, y, w - 12, 2, 1,
                    state == 1 ? -1525444 : -3128234);
        } else {
            // Offered designs still get a faint stripe, which keeps every tile's top edge the
            // same.
            Round.rect(ctx, x + 6, y, w - 12, 2, 1, Theme.alpha(-9707382, 130));
        }

        preview(ctx, id, x, y, w);

        // The display name, with the id underneath when the two differ.
        final String label = labelOf(id);
        // Removing spaces lets id "firewings" match label "Fire Wings". Then only the label is
        // drawn, 15 above the bottom. Otherwise the label moves to 22 above and the id goes 12
        // above.
        final boolean idIsLabel = id.equalsIgnoreCase(label.replace(" ", ""));
        ctx.method_25300(this.field_22793, trim(label, w - 8), x + w / 2, y + TILE_H - (idIsLabel ? 15 : 22),
                sel ? -1183753 : -6643532);
        if (!idIsLabel) {
            ctx.method_25300(this.field_22793, trim(id, w - 8), x + w / 2, y + TILE_H - 12, -7696218);
        }

        // A pin for the state, so it is not shown by colour alone.
        if (state != 0) {
            // The pin sits in the top-right corner: 17 from the right edge leaves 5 after its
            // 12-pixel width.
            statePin(ctx, x + w - 17, y + 5, state);
        }

        // The hit rect is clipped to the view. A tile starting 30 above top registers from top
        // with height 44, so clicks above the grid fall through to other targets.
        this.tileHits.add(new Object[]{new Rect(x, Math.max(y, top), w, Math.min(y + TILE_H, bottom) - Math.max(y, top)), id});
    }

    /** A small badge saying what state a design is in - amber for locked, red for off. */
    private void statePin(final class_332 ctx, final int x, final int y, final int state) {
        // Colours follow the same state mapping as the tile stripe. State 1 draws a padlock, and
        // any other non-zero state draws a bar.
        final int c = state == 1 ? -1525444 : -3128234;
        final int s = 12;
        Round.rect(ctx, x, y, s, s, 4, Theme.alpha(-16118763, 190));
        Round.rect(ctx, x, y, s, s, 4, Theme.alpha(c, 38));
        Round.framed(ctx, x, y, s, s, 4, 0, Theme.alpha(c, 150));
        if (state == 1) {
            // A padlock: the shackle arch over a body. Two shapes, so it reads as a lock and not
            // as a vague blob at this size.
            Round.framed(ctx, x + 4, y + 2, 4, 4, 1, 0, c);
            Round.rect(ctx, x + 3, y + 5, 6, 5, 1, c);
        } else {
            Round.rect(ctx, x + 2, y + 5, 8, 2, 1, c);
        }
    }

    /**
     * A small preview of the design: wings, pets and emotes drawn as figures, the other
     * categories as a block of their colours.
     */
    private void preview(final class_332 ctx, final String id, final int x, final int y, final int w) {
        // cx is the tile's centre column, and cy, 28 below the top, centres the colour block
        // previews.
        final int cx = x + w / 2;
        final int cy = y + 28;
        // Wall-clock seconds drive the wing and pet animations, so previews move even while
        // nothing else changes.
        final float time = System.currentTimeMillis() / 1000f;

        switch (this.cat) {
            case WINGS -> {
                // An unknown id leaves the preview empty.
                final Wings.Wing design = Wings.design(id);
                if (design == null) return;
                final Wings.Worn worn = new Wings.Worn(design, design.way(null));
                WingRenderer.preview(worn, time, (sx, sy, size, argb) -> {
                    // GUI y grows down, the lattice's grows up.
                    final int px = cx + Math.round(sx * ((w / 2f) - 8f));
                    final int py = y + 34 - Math.round(sy * 20f);
                    final int d = Math.max(2, Math.min(4, Math.round(size * 40f)));
                    ctx.method_25294(px, py, px + d, py + d, argb);
                });
            }
            case TRAILS -> {
                final Trails.Trail t = Trails.byId(id);
                if (t != null) block(ctx, cx, cy, w, t.argb(), t.argb());
            }
            case HATS -> {
                final Hats.Hat h = Hats.design(id);
                if (h != null) block(ctx, cx, cy, w, h.inner(), h.outer());
            }
            case PETS -> {
                final Pets.Pet pet = Pets.design(id);
                if (pet == null) return;
                final Pets.Worn worn = new Pets.Worn(pet, pet.way(null));
                // Scaled by the pet's extent so it fits the tile whatever its size.
                final float[] ext = PetRenderer.extent(pet);
                // k fits both axes: a 54-wide tile allows 19/ext[0] horizontally and 20/ext[1]
                // vertically. An extent of {1, 2} gives min(19, 10) = 10.
                final float k = Math.min(((w / 2f) - 8f) / ext[0], 20f / ext[1]);
                PetRenderer.preview(worn, time, (sx, sy, sz, size, argb) -> {
                    final int px = cx + Math.round(sx * k);
                    final int py = y + 36 - Math.round(sy * k);
                    // Dots are at least one pixel, so tiny parts of small pets still show.
                    final int d = Math.max(1, Math.round(size * k));
                    ctx.method_25294(px, py, px + d, py + d, argb);
                });
            }
            case EMOTES -> EmoteFigure.draw(ctx, cx, y + 18, id, -1183753);
            case KILLFX -> {
                final KillEffects.Effect k = KillEffects.byId(id);
                if (k != null) block(ctx, cx, cy, w, k.argb(), k.argb());
            }
            case MACEFX -> {
                final MaceEffects.Effect m = MaceEffects.byId(id);
                if (m != null) block(ctx, cx, cy, w, m.argb(), m.argb());
            }
        }
    }

    private void block(final class_332 ctx, final int cx, final int cy, final int w,
                       final int inner, final int outer) {
        // A 54-wide tile gives min(38, 32) = 32 by 24. The inner block is inset 4 on every side,
        // so it is 24 by 16.
        final int bw = Math.min(38, w - 22);
        final int bh = 24;
        final int bx = cx - bw / 2;
        final int by = cy - bh / 2;
        Round.rect(ctx, bx, by, bw, bh, 4, Theme.alpha(outer, 220));
        Round.rect(ctx, bx + 4, by + 4, bw - 8, bh - 8, 3, Theme.alpha(inner, 255));
    }

    private void renderInspector(final class_332 ctx, final int x, final int top, final int bottom,
                                 final int mx, final int my) {
        // Reset before the early return, so with nothing selected there are no state buttons or
        // grant button to click.
        this.stateHits.clear();
        this.grantRect = NOWHERE;

        Glass.tile(ctx, x, top, INSPECT_W, bottom - top, RAD, Glass.CARD, 352321535, 0f);

        final int px = x + 12;
        final int pw = INSPECT_W - 24;
        int y = top + 12;

        // Also treats a selection that is not in the current category's registry as nothing
        // picked.
        if (this.selected.isEmpty() || !idsOf(this.cat).contains(this.selected)) {
            label(ctx, "Nothing picked", px, y);
            ctx.method_51433(this.field_22793, "Choose a design to set", px, y + 16, -7696218, false);
            ctx.method_51433(this.field_22793, "what it is available to.", px, y + 27, -7696218, false);
            return;
        }

        ctx.method_51433(this.field_22793, trim(labelOf(this.selected), pw), px, y, -1183753, false);
        // Shows the category key and id as they are passed to Cosmetics.
        ctx.method_51433(this.field_22793, this.cat.key + ":" + this.selected, px, y + 12, -7696218, false);
        y += 28;

        // The design itself, above its availability.
        final int ph = 60;
        // The preview reuses the tile routine at inspector width, shifted 2 down inside a 60-tall
        // well.
        Glass.tile(ctx, px, y, pw, ph, 6, Glass.WELL, Theme.alpha(352321535, 60), 0f);
        preview(ctx, this.selected, px, y + 2, pw);
        y += ph + 12;

        label(ctx, "Availability", px, y);
        y += 13;

        final int state = Cosmetics.adminStateOf(this.cat.key, this.selected);
        final String[] names = {"Offered", "Locked", "Off"};
        final int[] colors = {-9707382, -1525444, -3128234};

        // With pw = 186, each state button is (186 - 8) / 3 = 59 wide.
        final int sw = (pw - 8) / 3;
        int sx = px;
        // The loop index is the state integer itself. It stays aligned with names and colors and
        // is stored as the hit payload.
        for (int i = 0; i < 3; i++) {
            final Rect r = new Rect(sx, y, sw, BTN_H);
            final boolean on = state == i;
            final boolean hov = r.has(mx, my);
            final float t = Anim.to("astate#" + i, hov ? 1f : 0f, 26f);
            Glass.tile(ctx, r.x(), r.y(), sw, BTN_H, 6, Glass.CARD, Theme.mix(352321535, 620756991, t), t);
            if (on) Round.rect(ctx, r.x(), r.y(), sw, BTN_H, 6, Theme.alpha(colors[i], 40));
            Round.framed(ctx, r.x(), r.y(), sw, BTN_H, 6, 0, on ? Theme.alpha(colors[i], 165) : 620756991);
            ctx.method_25300(this.field_22793, names[i], r.x() + sw / 2, r.y() + 7, on ? -1183753 : -6643532);
            this.stateHits.add(new Object[]{r, i});
            sx += sw + 4;
        }
        y += BTN_H + 8;

        ctx.method_51433(this.field_22793, meaning(state), px, y, -7696218, false);
        y += 18;

        // How many wear it and how many have been granted it, as last fetched.
        final CosmeticsSync.Usage u = CosmeticsSync.usage();
        // A null usage shows an ellipsis for both counts until a fetch returns.
        label(ctx, "Usage", px, y);
        y += 14;
        // stat returns the next line's y, 13 lower, so the rows chain.
        y = stat(ctx, px, pw, y, "Worn by", u == null ? "\u2026" : String.valueOf(u.wearers(this.cat.key, this.selected)));
        y = stat(ctx, px, pw, y, "Granted to", u == null ? "\u2026" : String.valueOf(u.grantees(this.cat.key, this.selected)));

        // Grant - pinned to the bottom of the panel, and only live when the design is locked.
        this.grantRect = new Rect(px, bottom - 12 - BTN_H, pw, BTN_H);
        // The button is always drawn, but it only gets the accent while the design is locked. The
        // click handler checks the state again itself.
        final boolean gh = this.grantRect.has(mx, my);
        final float gt = Anim.to("agrant", gh ? 1f : 0f, 26f);
        Glass.tile(ctx, this.grantRect.x(), this.grantRect.y(), pw, BTN_H, 6, Glass.CARD,
                Theme.mix(352321535, 620756991, gt), gt);
        if (state == 1) {
            Round.rect(ctx, this.grantRect.x(), this.grantRect.y(), pw, BTN_H, 6, Theme.alpha(-4745994, (int) (40 + 30 * gt)));
        }
        Round.framed(ctx, this.grantRect.x(), this.grantRect.y(), pw, BTN_H, 6, 0,
                state == 1 ? Theme.alpha(-4745994, (int) (110 + 70 * gt)) : 620756991);
        ctx.method_25300(this.field_22793, "Grant to a player", this.grantRect.x() + pw / 2,
                this.grantRect.y() + 7, state == 1 ? -1183753 : -7696218);
        if (state != 1) {
            ctx.method_51433(this.field_22793, "Only locked designs can be granted.", px, this.grantRect.y() - 12,
                    Theme.alpha(-7696218, 160), false);
        }
    }

    /**
     * Any value other than 1 or 2 reads as offered.
     */
    private static String meaning(final int state) {
        return switch (state) {
            case 1 -> "Hidden unless granted.";
            case 2 -> "Hidden from everyone.";
            default -> "In everyone's wardrobe.";
        };
    }

    /**
     * Caption left, value right-aligned to x + w; returns y + 13 for the next row.
     */
    private int stat(final class_332 ctx, final int x, final int w, final int y,
                     final String caption, final String value) {
        ctx.method_51433(this.field_22793, caption, x, y, -6643532, false);
        ctx.method_51433(this.field_22793, value, x + w - this.field_22793.method_1727(value), y, -1183753, false);
        return y + 13;
    }

    // ==========================================================================
    // Data
    // ==========================================================================

    /** Every design id in a category, from the cosmetic registries. */
    private static List<String> idsOf(final Cat c) {
        // Builds a new list from the registry on each call. It runs several times per frame, for
        // the rail counts, the grid and the inspector check.
        final List<String> ids = new ArrayList<>();
        switch (c) {
            case WINGS -> Wings.all().forEach(x -> ids.add(x.id()));
            case TRAILS -> Trails.all().forEach(x -> ids.add(x.id()));
            case HATS -> Hats.all().forEach(x -> ids.add(x.id()));
            case PETS -> Pets.all().forEach(x -> ids.add(x.id()));
            case EMOTES -> Emotes.all().forEach(x -> ids.add(x.id()));
            case KILLFX -> KillEffects.all().forEach(x -> ids.add(x.id()));
            case MACEFX -> MaceEffects.all().forEach(x -> ids.add(x.id()));
        }
        return ids;
    }

    /** The grid's designs: the category, narrowed by the filter and the search. */
    private List<String> visible() {
        // The needle is lowercased and trimmed, so an all-space query matches everything.
        final String needle = this.query.toLowerCase(java.util.Locale.ROOT).trim();
        final List<String> out = new ArrayList<>();
        for (final String id : idsOf(this.cat)) {
            final int st = Cosmetics.adminStateOf(this.cat.key, id);
            // LOCKED keeps state 1 only, OFF keeps state 2 only, and ALL keeps every id.
            if (this.filter == Filter.LOCKED && st != 1) continue;
            if (this.filter == Filter.OFF && st != 2) continue;
            // A design matches if the needle is a substring of either its id or its label.
            if (!needle.isEmpty() && !id.toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !labelOf(id).toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            out.add(id);
        }
        return out;
    }

    /** The readable name for an id, or the id itself when there is none. */
    private String labelOf(final String id) {
        // Each branch falls through to return the id when the lookup gives null. Emotes are found
        // by a linear scan of all().
        switch (this.cat) {
            case WINGS -> { final Wings.Wing d = Wings.design(id); if (d != null) return d.label(); }
            case TRAILS -> { final Trails.Trail d = Trails.design(id); if (d != null) return d.label(); }
            case HATS -> { final Hats.Hat d = Hats.design(id); if (d != null) return d.label(); }
            case PETS -> { final Pets.Pet d = Pets.design(id); if (d != null) return d.label(); }
            case EMOTES -> { for (final Emotes.Emote e : Emotes.all()) if (e.id().equals(id)) return e.label(); }
            case KILLFX -> { final KillEffects.Effect d = KillEffects.byId(id); if (d != null) return d.label(); }
            case MACEFX -> { final MaceEffects.Effect d = MaceEffects.byId(id); if (d != null) return d.label(); }
        }
        return id;
    }

    /**
     * Section headings are drawn uppercased in the muted colour.
     */
    private void label(final class_332 ctx, final String text, final int x, final int y) {
        ctx.method_51433(this.field_22793, text.toUpperCase(java.util.Locale.ROOT), x, y, -7696218, false);
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut to w less the ellipsis width, and
     * the ellipsis is appended so the result still fits w.
     */
    private String trim(final String s, final int w) {
        if (this.field_22793.method_1727(s) <= w) return s;
        return this.field_22793.method_27523(s, Math.max(0, w - this.field_22793.method_1727("\u2026"))) + "\u2026";
    }

    // ==========================================================================
    // Interaction
    // ==========================================================================

    @Override
    public boolean method_25402(final class_11909 click, final boolean doubled) {
        // Converted into the same virtual space the hit rects were built in.
        final double mx = v(click.comp_4798());
        final double my = v(click.comp_4799());

        // Checks run header, search, rail, inspector, tiles. The first hit wins and consumes the
        // click.
        if (this.backRect.has(mx, my)) {
            method_25419();
            return true;
        }
        if (this.createRect.has(mx, my)) {
            this.field_22787.method_1507(new AdminCreatorScreen(this));
            return true;
        }
        if (this.searchRect.has(mx, my)) {
            this.searchFocused = true;
            return true;
        }
        // Switching category clears the selection and snaps both scroll values to 0. Clicking the
        // current category changes nothing but still consumes the click.
        for (final Object[] hit : this.catHits) {
            if (!((Rect) hit[0]).has(mx, my)) continue;
            final Cat c = (Cat) hit[1];
            if (c != this.cat) {
                this.cat = c;
                this.selected = "";
                this.scrollTarget = 0f;
                this.scroll = 0f;
            }
            return true;
        }
        // Only the target is reset, so the grid eases back to the top.
        for (final Object[] hit : this.filterHits) {
            if (!((Rect) hit[0]).has(mx, my)) continue;
            this.filter = (Filter) hit[1];
            this.scrollTarget = 0f;
            return true;
        }
        // The state buttons exist only while a design is selected. The change is written and
        // pushed only when it differs from the current state, and the status line names the new
        // state.
        for (final Object[] hit : this.stateHits) {
            if (!((Rect) hit[0]).has(mx, my)) continue;
            final int want = (int) hit[1];
            if (want != Cosmetics.adminStateOf(this.cat.key, this.selected)) {
                Cosmetics.adminSet(this.cat.key, this.selected, want);
                CosmeticsSync.pushManifest();
                this.status = labelOf(this.selected) + " is now "
                        + switch (want) {
                    case 1 -> "locked, unlocks only.";
                    case 2 -> "disabled for everyone.";
                    default -> "offered to everyone.";
                };
            }
            return true;
        }
        // The state is re-read at click time rather than taken from the frame, so only a design
        // locked now opens granting.
        if (this.grantRect.has(mx, my)
                && Cosmetics.adminStateOf(this.cat.key, this.selected) == 1) {
            this.field_22787.method_1507(new AdminScreen(this));
            return true;
        }
        for (final Object[] hit : this.tileHits) {
            if (!((Rect) hit[0]).has(mx, my)) continue;
            final String id = (String) hit[1];

            // Left-click highlights the design, it does not wear it. A right-click also cycles
            // the design's state and pushes the change.
            if (click.method_74245() == 1) {
                // adminCycle returns the new state, which picks the status text after the push.
                final int ns = Cosmetics.adminCycle(this.cat.key, id);
                CosmeticsSync.pushManifest();
                this.status = labelOf(id) + " is now "
                        + switch (ns) {
                    case 1 -> "locked, unlocks only.";
                    case 2 -> "disabled for everyone.";
                    default -> "offered to everyone.";
                };
            }
            // Both buttons select the tile and drop search focus.
            this.selected = id;
            this.searchFocused = false;
            return true;
        }

        // A click that hits nothing unfocuses search and goes to the default handling.
        this.searchFocused = false;
        return super.method_25402(click, doubled);
    }

    /**
     * One notch with vAmount 1 moves the target 28 up, clamped to [0, maxScroll]. The event is
     * always consumed, even with nothing to scroll.
     */
    @Override
    public boolean method_25401(final double mx, final double my, final double hAmount, final double vAmount) {
        // Each notch moves the target; rendering eases the grid toward it.
        this.scrollTarget = Math.max(0f, Math.min(this.maxScroll, this.scrollTarget - (float) vAmount * 28f));
        return true;
    }

    @Override
    public boolean method_25400(final class_11905 input) {
        // Characters are appended only while focused and under 32 long. Otherwise the event passes
        // on.
        if (this.searchFocused && this.query.length() < 32) {
            this.query = this.query + input.method_74226();
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(final class_11908 input) {
        final int key = input.comp_4795();
        if (key == 256) { // Escape clears the search, then the selection, then closes.
            if (!this.query.isEmpty()) {
                this.query = "";
                return true;
            }
            if (!this.selected.isEmpty()) {
                this.selected = "";
                return true;
            }
            method_25419();
            return true;
        }
        // Key code 259 removes the last character while the field is focused and non-empty.
        if (this.searchFocused && key == 259 && !this.query.isEmpty()) {
            this.query = this.query.substring(0, this.query.length() - 1);
            return true;
        }
        // Clipboard shortcuts for the focused search field.
        if (this.searchFocused && Clip.isPaste(key, input.comp_4797())) {
            // Pasting respects the same 32-character cap as typing.
            this.query = Clip.paste(this.query, 32);
            return true;
        }
        if (this.searchFocused && Clip.isCopy(key, input.comp_4797())) {
            Clip.copy(this.query);
            return true;
        }
        return super.method_25404(input);
    }

    /** Returns to the screen this one was opened from. */
    @Override
    public void method_25419() {
        // Nothing to save - every change is pushed the moment it is made.
        this.field_22787.method_1507(this.parent);
    }

}

/*
 * Draws a centred social window with a story rail across the top, a friends list on the left, and
 * on the right either the open direct-message conversation or a grid of public stories. Each draw
 * call rebuilds every layout rectangle and hit list from the current Social and Stories data. The
 * click handler then tests the pointer against those stored rectangles, so input always acts on
 * the layout of the most recent draw. Selection, focus, drafts, scroll positions and the context
 * menu are plain fields shared by drawing and input. Sending, friend requests and conversation
 * loading go through the Social calls.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.social.Social;
import dev.weldera.aurora.social.Stories;
import dev.weldera.aurora.util.SkinFetcher;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_7532;
import org.lwjgl.glfw.GLFW;

/** Friends, DMs, and public stories. */
public final class SocialScreen extends class_437 implements GlassScreen {
    /** Corner radius of the window panel. */
    private static final int RAD = 12;
    /**
     * Reports the window rectangle for the glass backdrop, using the W and H that the last draw
     * refreshed from Theme.
     */
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    /**
     * Seeded from Theme here and read again from Theme on every draw, so a theme size change takes
     * effect on the next frame.
     */
    private int W = Theme.winW(), H = Theme.winH();
    private static final int PAD = 16, SIDE_W = 190, ROW_H = 34, HEAD = 18;

    private final class_437 parent;
    private int winX, winY;
    private long openedAt;

    private UUID selected;            // null until a DM is open
    private String selectedName = "";
    private String draft = "";
    private boolean sending;
    private boolean typingDraft;
    private String addQuery = "";
    private boolean typingAdd;

    /**
     * scroll eases toward scrollTarget on each draw, and maxScroll is recomputed during drawing,
     * so the wheel handler clamps against the previous frame's limit.
     */
    private float scroll, scrollTarget;
    private int maxScroll;
    /**
     * chatStick pins the conversation to its newest message. The wheel turns it off when the view
     * leaves the bottom. chatSnap makes the next draw jump straight to the target instead of
     * easing.
     */
    private float chatScroll, chatScrollTarget;
    private int chatMax;
    private boolean chatStick = true;
    private boolean chatSnap;

    /**
     * An inclusive hit box; a point on any edge counts as inside.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private Rect backRect = new Rect(0, 0, 0, 0);
    private Rect addRect = new Rect(0, 0, 0, 0);
    private Rect requestsRect = new Rect(0, 0, 0, 0);
    private boolean showRequests;
    private Rect memoriesRect = new Rect(0, 0, 0, 0);
    private Rect publicRect = new Rect(0, 0, 0, 0);
    private Rect bellRect = new Rect(0, 0, 0, 0);
    private Rect sendRect = new Rect(0, 0, 0, 0);
    private Rect draftRect = new Rect(0, 0, 0, 0);
    /**
     * Cleared and refilled during each friends-list draw, with only visible rows added, so rows
     * scrolled out of view cannot be clicked.
     */
    private final List<Object[]> rowHits = new ArrayList<>();   // {Rect, Friend}
    private final List<Object[]> actionHits = new ArrayList<>(); // {Rect, Friend, String action}

    private Social.Friend ctxFriend;
    private int ctxX, ctxY;
    private final List<Object[]> ctxHits = new ArrayList<>(); // {Rect, Integer index}

    /** A conversation to open on the first render. */
    private UUID pending;

    /**
     * Returns the friend whose conversation is open, or null while the public stories grid is
     * shown.
     */
    public UUID viewing() { return selected; }

    public SocialScreen(class_437 parent) {
        super(class_2561.method_43470("Social"));
        this.parent = parent;
    }
    public SocialScreen(class_437 parent, UUID openOnFriend) {
        this(parent);
        this.pending = openOnFriend;
    }

    @Override public boolean method_25421() { return false; }

    /**
     * All layout runs in HudScale's virtual coordinates, so every pointer position from input
     * passes through here before it is compared with a Rect.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        // Both services are ticked from the draw call, so their state updates while this screen is
        // on display.
        Social.tick(true);
        Stories.tick(true);
        // A conversation requested through the constructor is opened here, on the first draw. The
        // display name comes from the friends list, so a UUID that is not a friend opens with an
        // empty name. Both stick and snap are set so the log starts at its last message.
        if (pending != null) {
            selected = pending; pending = null;
            for (Social.Friend f : Social.friends()) if (f.uuid().equals(selected)) {
                selectedName = f.name(); break;
            }
            Social.open(selected); chatStick = true; chatSnap = true;
        }

        HudScale.push(ctx);
        W = Theme.winW();
        H = Theme.winH();
        // The pointer is converted once, so every render pass below compares virtual coordinates
        // with virtual rectangles.
        int mx = (int) v(gmx), my = (int) v(gmy);
        int vw = HudScale.width(), vh = HudScale.height();
        winX = (vw - W) / 2;
        winY = (vh - H) / 2;
        // The open time is recorded on the first draw only and handed to Chrome.begin on every
        // frame. The flag it returns has to be passed back to Chrome.end.
        if (openedAt == 0) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        // The context menu is drawn last so that it sits above the list and chat it may overlap.
        renderChrome(ctx, mx, my);
        renderRail(ctx, mx, my);
        renderFriends(ctx, mx, my);
        renderChat(ctx, mx, my);
        renderContext(ctx, mx, my);

        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderChrome(class_332 ctx, int mx, int my) {
        // The back button, bell and requests toggle all share this 22-unit square size.
        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD,
            bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
        ctx.method_25300(field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7,
            0xFFEDEFF7);
        ctx.method_51433(field_22793, "Social", winX + PAD + bs + 10, winY + 18,
            0xFFEDEFF7, false);
        Nav.render(ctx, field_22793, winX + W - PAD, winY + 23, Nav.Dest.SOCIAL, mx, my);

        // Header chips, placed left of the nav.
        chips = HeaderChips.render(ctx, field_22793, winX, winY, W, Nav.leftEdge(), mx, my);

        // Notification toggle, left of the chips.
        int bx = chips.px() - 14 - bs;
        // The bell is placed 14 units left of the header chips' left edge. That position comes
        // from the chips drawn on this same frame, so the chips must be rendered before it.
        bellRect = new Rect(bx, winY + 12, bs, bs);
        boolean bell = SocialToast.enabled();
        boolean bhov = bellRect.has(mx, my);
        Glass.tile(ctx, bx, winY + 12, bs, bs, 6, Glass.CARD,
            bhov ? 0x24FFFFFF : 0x14FFFFFF, bhov ? 1f : 0f);
        if (bell) Round.rect(ctx, bx, winY + 12, bs, bs, 6, Theme.alpha(0xFFB794F6, 55));
        bellIcon(ctx, bx + bs / 2, winY + 12 + bs / 2, bell);

        // Hover label, then any transient error over the freed space.
        int slotRight = bx - 8;
        // The free band for notes starts 12 units after the "Social" title and ends 8 units before
        // the bell. When the two overlap, slotW clamps to zero and note draws nothing.
        int slotLeft = winX + PAD + bs + 10 + field_22793.method_1727("Social") + 12;
        int slotW = Math.max(0, slotRight - slotLeft);

        if (bhov) note(ctx, bell ? "Notifications on" : "Notifications off",
            slotLeft, slotRight, slotW, 0xFF8A90A6);

        // An error from Social takes precedence over the sign-in status, and the status is shown
        // only while Social is not ready.
        String err = Social.error();
        if (err != null) note(ctx, err, slotLeft, slotRight, slotW, 0xFFFF6E6E);
        else if (!Social.ready()) note(ctx, Social.signInStatus(), slotLeft, slotRight, slotW, 0xFF8A90A6);
    }

    /** A small bell from rect fills; struck through when off. */
    private void bellIcon(class_332 ctx, int cx, int cy, boolean on) {
        int c = on ? 0xFFEDEFF7 : 0xFF8A90A6;
        Round.rect(ctx, cx - 2, cy - 6, 4, 2, 1, c);       // crown
        Round.rect(ctx, cx - 4, cy - 4, 8, 5, 2, c);       // dome
        ctx.method_25294(cx - 6, cy + 1, cx + 6, cy + 2, c);       // brim
        ctx.method_25294(cx - 1, cy + 3, cx + 1, cy + 5, c);       // clapper
        // Twelve one-unit squares stepping down and right draw the red strike from the top-left to
        // the bottom-right of the bell.
        if (!on) for (int i = 0; i < 12; i++) {            // diagonal strike
            ctx.method_25294(cx - 6 + i, cy - 6 + i, cx - 5 + i, cy - 5 + i, 0xFFE06B6B);
        }
    }

    /** Two opposing arrows: sent and received requests. */
    private void requestsIcon(class_332 ctx, int cx, int cy, boolean lit) {
        // Each arrow is one shaft plus two short strokes meeting at its tip. The tips sit 3.5
        // units above and below the centre.
        int c = lit ? 0xFFEDEFF7 : 0xFF8A90A6;
        // Top arrow points right, bottom arrow points left.
        Round.stroke(ctx, cx - 6, cy - 3.5f, cx + 4, cy - 3.5f, 2, c);
        Round.stroke(ctx, cx + 5, cy - 3.5f, cx + 2, cy - 6.5f, 2, c);
        Round.stroke(ctx, cx + 5, cy - 3.5f, cx + 2, cy - 0.5f, 2, c);
        Round.stroke(ctx, cx + 6, cy + 3.5f, cx - 4, cy + 3.5f, 2, c);
        Round.stroke(ctx, cx - 5, cy + 3.5f, cx - 2, cy + 0.5f, 2, c);
        Round.stroke(ctx, cx - 5, cy + 3.5f, cx - 2, cy + 6.5f, 2, c);
    }

    /** Draws a right-aligned header note in the given band, truncated to fit. */
    private void note(class_332 ctx, String text, int left, int right, int room, int color) {
        // Text that is null or empty, or a band with no width, is skipped without drawing.
        if (room <= 0 || text == null || text.isEmpty()) return;
        String shown = text;
        // On overflow the text is cut to the room left after the ellipsis width and then the
        // ellipsis is appended, so the result stays within room. The draw x is right-aligned but
        // never moves left of the band's start.
        if (field_22793.method_1727(shown) > room) {
            shown = field_22793.method_27523(shown, Math.max(0, room - field_22793.method_1727("…"))) + "…";
        }
        ctx.method_51433(field_22793, shown, Math.max(left, right - field_22793.method_1727(shown)),
            winY + 18, color, false);
    }

    // ---- story rail ----------------------------------------------------

    private static final int RAIL_H = 58;
    /**
     * Fixed height of the rail, which the friends list and chat pane use to place their tops below
     * it.
     */
    private int railHeight() { return RAIL_H; }
    private final List<Object[]> railHits = new ArrayList<>();
    private Rect railAddRect = new Rect(0, 0, 0, 0);
    private float discScroll, discScrollTarget;
    private int discMax;

    private void renderRail(class_332 ctx, int mx, int my) {
        // Rail hits are rebuilt on each draw. Entry 0 is the viewer's own tile, whose Teller may
        // be null.
        railHits.clear();
        List<Stories.Teller> rail = Stories.rail();
        int x = winX + PAD, y = winY + 44, w = W - PAD * 2;
        int tile = 46, gap = 8, head = 22;

        String mlabel = "Memories";
        // The Memories button is pinned to the right edge and vertically centred on the 46-unit
        // tile row.
        int mw = field_22793.method_1727(mlabel) + 16, mmx = winX + W - PAD - mw, mmy = y + (tile - 18) / 2;
        boolean mhov = mx >= mmx && mx <= mmx + mw && my >= mmy && my <= mmy + 18;
        memoriesRect = new Rect(mmx, mmy, mw, 18);
        Glass.tile(ctx, mmx, mmy, mw, 18, 6, Glass.CARD,
            mhov ? 0x24FFFFFF : 0x14FFFFFF, mhov ? 1f : 0f);
        ctx.method_25300(field_22793, mlabel, mmx + mw / 2, mmy + 5,
            mhov ? 0xFFEDEFF7 : 0xFF9AA0B4);

        // "Public" clears the selection and shows the discover grid.
        String plabel = "Public";
        int pw = field_22793.method_1727(plabel) + 16, px = mmx - pw - gap, py = mmy;
        // Public is highlighted whenever no conversation is selected, which is also when the chat
        // pane shows the discover grid.
        boolean pon = selected == null;
        boolean phov = mx >= px && mx <= px + pw && my >= py && my <= py + 18;
        publicRect = new Rect(px, py, pw, 18);
        Glass.tile(ctx, px, py, pw, 18, 6, pon ? Glass.CARD_ON : Glass.CARD,
            pon ? Theme.alpha(0xFFB794F6, 55) : phov ? 0x24FFFFFF : 0x14FFFFFF, pon || phov ? 1f : 0f);
        ctx.method_25300(field_22793, plabel, px + pw / 2, py + 5,
            pon || phov ? 0xFFEDEFF7 : 0xFF9AA0B4);
        // Only as many tiles as fit left of the two buttons.
        int railW = w - (mw + pw + 8 + gap);
        int fits = Math.max(1, (railW + gap) / (tile + gap));

        // Your own story always sits first, then people.
        Stories.Teller mine = rail.stream().filter(Stories.Teller::mine).findFirst().orElse(null);

        int slot = 0;
        {
            int tx = x + slot * (tile + gap);
            int hx = tx + (tile - head) / 2;
            int hy = y + 2;
            boolean hov = mx >= tx && mx <= tx + tile && my >= y && my <= y + RAIL_H - 8;
            // Hover is eased under the key "rail#self", moving the rim alpha between 100 and 170
            // unless unseen stories force the accent colour.
            float lift = Anim.to("rail#self", hov ? 1f : 0f, 26f);
            int rim = mine != null && mine.hasUnseen()
                ? 0xFFB794F6
                : Theme.alpha(0xFF8A90A6, (int) (100 + 70 * lift));
            Round.framed(ctx, hx - 3, hy - 3, head + 6, head + 6, 9, 0, rim);
            class_7532.method_52722(ctx, SkinFetcher.skinFor(Social.selfUuid()), hx, hy, head);
            // A plus on yours opens the story composer.
            int pd = 10, px2 = hx + head - 4, py2 = hy + head - 4;
            boolean ph = mx >= px2 - 2 && mx <= px2 + pd + 2 && my >= py2 - 2 && my <= py2 + pd + 2;
            Round.rect(ctx, px2, py2, pd, pd, 3, ph ? 0xFFEDEFF7 : 0xFFB794F6);
            ctx.method_25300(field_22793, "+", px2 + pd / 2, py2 + 1, 0xFF16121F);
            // The plus hit box is 2 units larger on each side. The click handler tests it before
            // the rail tiles, so the plus opens the composer instead of the viewer.
            railAddRect = new Rect(px2 - 2, py2 - 2, pd + 4, pd + 4);
            ctx.method_25300(field_22793, "You", tx + tile / 2, hy + head + 5,
                hov ? 0xFFEDEFF7 : 0xFF8A90A6);
            // When the viewer has no story, mine is null here, and a click on this tile also opens
            // the composer.
            railHits.add(new Object[]{new Rect(tx, y, tile, RAIL_H - 8), mine});
            slot++;
        }

        // Stops once every slot is used, so tellers past the budget are neither drawn nor
        // clickable.
        for (int i = 0; i < rail.size() && slot < fits; i++) {
            Stories.Teller t = rail.get(i);
            if (t.mine()) continue;
            int tx = x + slot * (tile + gap);
            slot++;
            int hx = tx + (tile - head) / 2;
            int hy = y + 2;
            boolean hov = mx >= tx && mx <= tx + tile && my >= y && my <= y + RAIL_H - 8;
            int rim = t.hasUnseen() ? 0xFFB794F6 : Theme.alpha(0xFF8A90A6, 120);
            Round.framed(ctx, hx - 3, hy - 3, head + 6, head + 6, 10, 0, rim);
            if (hov) Round.framed(ctx, hx - 4, hy - 4, head + 8, head + 8, 11, 0, Theme.alpha(rim, 90));
            class_7532.method_52722(ctx, SkinFetcher.skinFor(t.uuid()), hx, hy, head);
            String name = t.mine() ? "You" : t.name();
            int col = t.hasUnseen() || hov ? 0xFFEDEFF7 : 0xFF8A90A6;
            ctx.method_25300(field_22793, trim(name, tile), tx + tile / 2,
                hy + head + 4, col);
            railHits.add(new Object[]{new Rect(tx, y, tile, RAIL_H - 8), t});
        }

        // A faint one-unit divider is drawn just under the rail, 7 units above its bottom.
        Round.rect(ctx, x, y + RAIL_H - 7, w, 1, 0, Theme.alpha(0xFFFFFFFF, 14));
    }

    // ---- left: friends -------------------------------------------------

    private void renderFriends(class_332 ctx, int mx, int my) {
        rowHits.clear();
        actionHits.clear();
        // The friends column begins below the rail at the same top as the chat pane.
        int x = winX + PAD, top = winY + 44 + railHeight(), bottom = winY + H - PAD;

        // Add-friend field, then the requests toggle.
        int ah = 22, aw = SIDE_W - ah - 6;
        addRect = new Rect(x, top, aw, ah);
        Round.rect(ctx, x, top, aw, ah, 6, typingAdd ? Theme.alpha(0xFFB794F6, 45) : 0x1F0A0C15);
        String shown = addQuery.isEmpty() && !typingAdd ? "Add a friend…" : addQuery;
        // The caret is appended to the text before trimming, so a long query still shows it within
        // the field.
        if (typingAdd && Theme.caretOn()) shown += "_";
        ctx.method_51433(field_22793, trim(shown, aw - 16), x + 8, top + 7,
            addQuery.isEmpty() && !typingAdd ? 0xFF8A90A6 : 0xFFEDEFF7, false);

        int rbx = x + aw + 6;
        requestsRect = new Rect(rbx, top, ah, ah);
        boolean rhov = requestsRect.has(mx, my);
        Glass.tile(ctx, rbx, top, ah, ah, 6, Glass.CARD,
            rhov ? 0x24FFFFFF : 0x14FFFFFF, rhov ? 1f : 0f);
        if (showRequests) Round.rect(ctx, rbx, top, ah, ah, 6, Theme.alpha(0xFFB794F6, 55));
        requestsIcon(ctx, rbx + ah / 2, top + ah / 2, showRequests || rhov);
        // Incoming requests are only counted to decide whether to draw the badge dot; the number
        // itself is not shown.
        int pending = 0;
        for (Social.Friend f : Social.friends()) if (f.incoming()) pending++;
        if (pending > 0) {
            Round.circle(ctx, rbx + ah - 3, top + 3, 6, 0xFFB794F6);
        }

        int listTop = top + ah + 8;
        List<Social.Friend> list = Social.friends();
        // In requests mode the list keeps friends with a request in either direction, in their
        // original order.
        if (showRequests) {
            List<Social.Friend> reqs = new ArrayList<>();
            for (Social.Friend f : list) if (f.incoming() || f.outgoing()) reqs.add(f);
            list = reqs;
        }

        int pitch = ROW_H + 4;
        // The list height snaps to whole 38-unit row pitches. Example: 310 units of room gives
        // (310 + 4) / 38 = 8 rows, and listBottom = listTop + 8 * 38 - 4 = listTop + 300, which
        // leaves the last 10 units empty.
        int rows = Math.max(1, (bottom - listTop + 4) / pitch);
        int listBottom = listTop + rows * pitch - 4;
        int contentH = list.size() * pitch;
        maxScroll = Math.max(0, contentH - (listBottom - listTop));
        // The target is clamped before easing, so a list that shrank pulls the view back. Each
        // draw covers 35% of the remaining distance, and a gap under half a unit snaps shut.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        // This early return happens before the clip is set, so no clip is left open.
        if (list.isEmpty()) {
            ctx.method_51433(field_22793, showRequests ? "No requests" : "No friends yet",
                x + 4, listTop + 6, 0xFF8A90A6, false);
            ctx.method_51433(field_22793,
                showRequests ? "Sent and received requests land here." : "Add someone by name above.",
                x + 4, listTop + 20, Theme.alpha(0xFF8A90A6, 150), false);
            return;
        }

        // The clip band set here is closed by the method_44380 call after the loop.
        Round.clipRows(ctx, x, listTop, x + SIDE_W, listBottom);
        int ry = listTop - (int) scroll;
        for (Social.Friend f : list) {
            // Only rows overlapping the visible band are drawn or registered for clicks, but ry
            // advances for every row to keep positions correct.
            if (ry + ROW_H >= listTop && ry <= listBottom) {
                // Hover also requires the pointer inside the band, so a row partly scrolled out
                // highlights only through its visible part.
                boolean hov = mx >= x && mx <= x + SIDE_W && my >= ry && my <= ry + ROW_H
                    && my >= listTop && my <= listBottom;
                boolean sel = f.uuid().equals(selected);
                Glass.tile(ctx, x, ry, SIDE_W, ROW_H, 6,
                    sel ? Glass.CARD_ON : Glass.CARD,
                    sel ? Theme.alpha(0xFFB794F6, 55) : hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);

                int hx = x + 8, hy = ry + 8;
                class_7532.method_52722(ctx, SkinFetcher.skinFor(f.uuid()), hx, hy, HEAD);
                Round.circle(ctx, hx + HEAD - 1, hy + HEAD - 1, 6,
                    f.online() ? 0xFF4BE07A : Theme.alpha(0xFF8A90A6, 190));
                int tx2 = hx + HEAD + 8;
                ctx.method_51433(field_22793, trim(f.name(), SIDE_W - 74), tx2, ry + 8,
                    sel ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
                // Subtitle precedence: incoming request, then outgoing request, then typing, then
                // online or offline.
                String sub = f.incoming() ? "wants to be friends"
                    : f.outgoing() ? "request sent"
                    : f.typing() ? "typing" + dots()
                    : f.online() ? "online" : "offline";
                int subCol = f.incoming() || f.typing() ? 0xFFB794F6 : Theme.alpha(0xFF8A90A6, 170);
                ctx.method_51433(field_22793, sub, tx2, ry + 19, subCol, false);

                // Only one trailing control is shown per row. Accept and decline come first, then
                // Join for a friend on a different non-empty server, then the unread badge.
                if (f.incoming()) {
                    // Inline accept and decline buttons.
                    int bw = 20, bx = x + SIDE_W - bw - 6, by = ry + 9;
                    Round.rect(ctx, bx, by, bw, 16, 5, Theme.alpha(0xFF4BE07A, 120));
                    ctx.method_25300(field_22793, "✓", bx + bw / 2, by + 4, 0xFFEDEFF7);
                    // Action entries keep the friend and an action word that the click handler
                    // switches on.
                    actionHits.add(new Object[]{new Rect(bx, by, bw, 16), f, "accept"});
                    int dx = bx - bw - 4;
                    Round.rect(ctx, dx, by, bw, 16, 5, Theme.alpha(0xFFE05C5C, 110));
                    ctx.method_25300(field_22793, "✕", dx + bw / 2, by + 4, 0xFFEDEFF7);
                    actionHits.add(new Object[]{new Rect(dx, by, bw, 16), f, "remove"});
                } else if (!f.server().isEmpty() && !f.server().equals(currentServer())) {
                    // Friend is on another server: offer to join it.
                    String j = "Join";
                    int bw = field_22793.method_1727(j) + 10, bx = x + SIDE_W - bw - 6, by = ry + 9;
                    boolean jh = mx >= bx && mx <= bx + bw && my >= by && my <= by + 16;
                    Round.rect(ctx, bx, by, bw, 16, 5, Theme.alpha(0xFFB794F6, jh ? 90 : 55));
                    Round.framed(ctx, bx, by, bw, 16, 5, 0, Theme.alpha(0xFFB794F6, jh ? 210 : 140));
                    ctx.method_25300(field_22793, j, bx + bw / 2, by + 4, jh ? 0xFFEDEFF7 : 0xFF9AA0B4);
                    actionHits.add(new Object[]{new Rect(bx, by, bw, 16), f, "join"});
                } else if (f.unread() > 0) {
                    // The unread count is capped at 99 so the badge width stays bounded.
                    String n = String.valueOf(Math.min(99, f.unread()));
                    int nw = field_22793.method_1727(n);
                    int nx = x + SIDE_W - 10 - nw;
                    ctx.method_51433(field_22793, n, nx, ry + 13, 0xFFB794F6, false);
                    Round.circle(ctx, nx - 7, ry + 17, 4, 0xFFB794F6);
                }
                rowHits.add(new Object[]{new Rect(x, ry, SIDE_W, ROW_H), f});
            }
            ry += pitch;
        }
        ctx.method_44380();
    }

    // ---- right: chat ---------------------------------------------------

    private void renderChat(class_332 ctx, int mx, int my) {
        // The chat pane fills the width right of the sidebar after a 12-unit gap.
        int x = winX + PAD + SIDE_W + 12, w = W - PAD * 2 - SIDE_W - 12;
        int top = winY + 44 + railHeight(), bottom = winY + H - PAD;

        if (selected == null) {
            renderDiscover(ctx, x, top, w, bottom, mx, my);
            return;
        }
        // Grid hits from an earlier discover frame are dropped, so they cannot fire while a
        // conversation is shown.
        discoverHits.clear();
        ctx.method_51433(field_22793, selectedName, x + 4, top, 0xFFEDEFF7, false);
        if (Social.isTyping(selected)) {
            ctx.method_51433(field_22793, "typing" + dots(), x + 8
                + field_22793.method_1727(selectedName), top, 0xFFB794F6, false);
        }

        int inputH = 22, logTop = top + 16, logBottom = bottom - inputH - 8;
        Round.rect(ctx, x, logTop, w, logBottom - logTop, 12, Theme.alpha(0x1F0A0C15, 110));

        // While the focused draft has text, the typing signal is sent on every draw, not only on
        // key presses.
        if (typingDraft && !draft.isEmpty()) Social.typing(selected);

        List<Social.Msg> msgs = Social.conversation(selected);
        UUID self = Social.selfUuid();
        // Bubbles may take up to two thirds of the pane. Text wraps 12 units narrower to leave
        // room for the horizontal padding.
        int maxBubble = (int) (w * 0.66f);
        int lh = 10, padY = 4, padX = 6;

        // Consecutive messages from one sender within GROUP_GAP_S form a group;
        // only the last bubble of a group shows the time.
        List<Bubble> bubbles = new ArrayList<>();
        long prevAt = 0;
        UUID prevFrom = null;
        for (Social.Msg m : msgs) {
            boolean mine = m.from() != null && m.from().equals(self);
            // A message joins the previous group only when both have the same non-null sender and
            // it came less than 300 seconds later. The first message never groups, because
            // prevFrom starts as null.
            boolean grouped = m.from() != null && m.from().equals(prevFrom)
                && (m.at() - prevAt) < GROUP_GAP_S;
            bubbles.add(new Bubble(mine, wrap(m.body(), maxBubble - padX * 2), m.at(), grouped));
            prevFrom = m.from();
            prevAt = m.at();
        }
        // Show the time once per group, on its last bubble.
        for (int i = 0; i < bubbles.size(); i++) {
            // This needs the whole list, because a bubble shows its time only if the next bubble
            // starts a new group or none follows.
            boolean lastOfGroup = i == bubbles.size() - 1 || !bubbles.get(i + 1).grouped();
            bubbles.get(i).showTime = lastOfGroup;
        }

        int contentH = 0;
        for (Bubble b : bubbles) {
            // Height per bubble is lines * 10 + 8 of padding, plus a 2 gap when grouped or 6
            // otherwise, plus 9 for a time. Example: two lines, ungrouped, with a time gives 20 +
            // 8 + 6 + 9 = 43.
            contentH += b.lines().size() * lh + padY * 2 + (b.grouped() ? 2 : 6)
                + (b.showTime ? 9 : 0);
        }
        // The 10 units subtracted match the 5-unit inset at the top and bottom of the log.
        int view = logBottom - logTop - 10;
        chatMax = Math.max(0, contentH - view);
        // While stuck, the target follows the growing bottom, so new messages stay in view.
        if (chatStick) chatScrollTarget = chatMax;
        chatScrollTarget = Math.max(0, Math.min(chatScrollTarget, chatMax));
        if (chatSnap) {
            // Opening a conversation lands on the last message, not under a glide.
            chatScroll = chatScrollTarget;
            // Snapping continues until at least one bubble exists, so a conversation that loads
            // after opening still lands at its end.
            chatSnap = bubbles.isEmpty();
        } else {
            chatScroll += (chatScrollTarget - chatScroll) * 0.35f;
            if (Math.abs(chatScrollTarget - chatScroll) < 0.5f) chatScroll = chatScrollTarget;
        }

        Round.clipRows(ctx, x, logTop, x + w, logBottom);
        // by walks the same height sequence as the contentH sum above, which keeps the scroll
        // limit consistent with what is drawn.
        int by = logTop + 5 - (int) chatScroll;
        for (Bubble b : bubbles) {
            by += b.grouped() ? 2 : 6;
            int tw = 0;
            for (String line : b.lines()) tw = Math.max(tw, field_22793.method_1727(line));
            int bw = tw + padX * 2, bh = b.lines().size() * lh + padY * 2;
            // Own bubbles are right-aligned and others left-aligned, each 10 units from the pane
            // edge.
            int bx = b.mine() ? x + w - 10 - bw : x + 10;
            // Off-view bubbles are skipped, but by still advances past them below.
            if (by + bh >= logTop && by <= logBottom) {
                Round.rect(ctx, bx, by, bw, bh, 6,
                    b.mine() ? Theme.alpha(0xFFB794F6, 60) : 0x14FFFFFF);
                // The text block is centred inside the bubble. For one line, block = 8 and bh =
                // 18, so the text starts 5 units down.
                int block = (b.lines().size() - 1) * lh + 8;
                int ty = by + (bh - block) / 2;
                for (String line : b.lines()) {
                    ctx.method_51433(field_22793, line, bx + padX, ty,
                        b.mine() ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
                    ty += lh;
                }
                if (b.showTime) {
                    String t = clock(b.at());
                    // The time aligns with the bubble's outer edge: right for own messages, left
                    // for others.
                    int tx = b.mine() ? bx + bw - field_22793.method_1727(t) : bx;
                    ctx.method_51433(field_22793, t, tx, by + bh + 1, Theme.alpha(0xFF8A90A6, 140), false);
                }
            }
            by += bh + (b.showTime ? 9 : 0);
        }
        ctx.method_44380();

        if (msgs.isEmpty()) {
            ctx.method_51433(field_22793, "Nothing here yet", x + 10, logTop + 8,
                Theme.alpha(0xFF8A90A6, 150), false);
        }

        // Composer.
        int iy = logBottom + 8, sendW = 46;
        // The draft field takes the width left after the 46-unit Send button and a 6-unit gap.
        draftRect = new Rect(x, iy, w - sendW - 6, inputH);
        Round.rect(ctx, draftRect.x(), iy, draftRect.w(), inputH, 6,
            typingDraft ? Theme.alpha(0xFFB794F6, 45) : 0x1F0A0C15);
        String d = draft.isEmpty() && !typingDraft ? "Message…" : draft;
        if (typingDraft && Theme.caretOn()) d += "_";
        ctx.method_51433(field_22793, trim(d, draftRect.w() - 14), x + 8, iy + 7,
            draft.isEmpty() && !typingDraft ? 0xFF8A90A6 : 0xFFEDEFF7, false);
        sendRect = new Rect(x + w - sendW, iy, sendW, inputH);
        boolean sh = sendRect.has(mx, my);
        Round.rect(ctx, sendRect.x(), iy, sendW, inputH, 6,
            sh ? Theme.alpha(0xFFB794F6, 150) : 0x24FFFFFF);
        ctx.method_25300(field_22793, "Send", sendRect.x() + sendW / 2, iy + 7,
            sh ? 0xFFEDEFF7 : 0xFF9AA0B4);
    }

    /** Hit boxes of the public stories grid. */
    private final List<Object[]> discoverHits = new ArrayList<>(); // {Rect, Teller}

    /** Messages from one sender closer together than this, in seconds, form one group. */
    private static final long GROUP_GAP_S = 5 * 60;
    /** Seconds since epoch to a 24h clock. */
    private static String clock(long epochSeconds) {
        // Non-positive timestamps yield an empty label instead of a 1970 time.
        if (epochSeconds <= 0) return "";
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /** One message bubble, optionally with its time under it. */
    private static final class Bubble {
        private final boolean mine;
        private final List<String> lines;
        private final long at;
        private final boolean grouped;
        private boolean showTime;
        Bubble(boolean mine, List<String> lines, long at, boolean grouped) {
            this.mine = mine; this.lines = lines; this.at = at; this.grouped = grouped;
        }
        boolean mine() { return mine; }
        List<String> lines() { return lines; }
        long at() { return at; }
        boolean grouped() { return grouped; }
    }

    // ---- right-click context menu --------------------------------------

    private static final int CTX_W = 128, CTX_ROW = 18;

    private void renderContext(class_332 ctx, int mx, int my) {
        ctxHits.clear();
        if (ctxFriend == null) return;
        // The label order fixes the indices that runContext switches on: 0 profile, 1 mute toggle,
        // 2 delete DM, 3 unfriend.
        String[] labels = {
            "View profile",
            Social.muted(ctxFriend.uuid()) ? "Unmute notifications" : "Mute notifications",
            "Delete DM",
            "Unfriend",
        };
        int inset = 4;
        int h = labels.length * CTX_ROW + inset * 2;
        // The menu opens at the click point but is pulled left or up to stay 4 units inside the
        // window. Its height is 4 * 18 + 8 = 80.
        int x = Math.min(ctxX, winX + W - CTX_W - 4), y = Math.min(ctxY, winY + H - h - 4);
        Round.framed(ctx, x, y, CTX_W, h, 6, 0xF00A0C15, 0x24FFFFFF);
        int ry = y + inset;
        for (int i = 0; i < labels.length; i++) {
            boolean hov = mx >= x + inset && mx <= x + CTX_W - inset && my >= ry && my <= ry + CTX_ROW;
            if (hov) Round.rect(ctx, x + inset, ry, CTX_W - inset * 2, CTX_ROW, 4,
                Theme.alpha(0xFFB794F6, 45));
            // Row 3, Unfriend, stays red whether or not it is hovered.
            int col = i == 3 ? 0xFFE06060 : hov ? 0xFFEDEFF7 : 0xFF9AA0B4;
            ctx.method_51433(field_22793, labels[i], x + inset + 6, ry + 5, col, false);
            ctxHits.add(new Object[]{new Rect(x + inset, ry, CTX_W - inset * 2, CTX_ROW), i});
            ry += CTX_ROW;
        }
    }

    /**
     * The menu closes before the action runs, so a screen change or an unfriend never leaves it
     * open.
     */
    private void runContext(int index) {
        Social.Friend f = ctxFriend;
        ctxFriend = null;
        if (f == null) return;
        switch (index) {
            case 0 -> class_310.method_1551().method_1507(
                new PlayerProfileScreen(this, f.uuid(), f.name()));
            case 1 -> {
                Social.setMuted(f.uuid(), !Social.muted(f.uuid()));
                // Mute state is written to the config at once, so it persists.
                ConfigManager.save();
            }
            case 2 -> {
                Social.clearConversation(f.uuid());
                // Clearing the open conversation resets its scroll and restores sticking to the
                // end.
                if (f.uuid().equals(selected)) { chatScrollTarget = 0; chatStick = true; }
            }
            // Index 3 and any other index unfriend. If that friend's DM was open, the pane returns
            // to the discover grid.
            default -> {
                Social.remove(f.uuid().toString(), null);
                if (f.uuid().equals(selected)) { selected = null; selectedName = ""; typingDraft = false; }
            }
        }
    }

    private String dots() {
        // Cycles through zero to three dots, one step every 400 milliseconds.
        int n = (int) ((System.currentTimeMillis() / 400) % 4);
        return ".".repeat(n);
    }

    /** Word-wraps to a pixel width. */
    private List<String> wrap(String text, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces means runs of spaces yield empty words, which append as extra
        // spaces.
        for (String word : text.split(" ")) {
            // A word wider than the bubble is broken across lines.
            while (!word.isEmpty() && field_22793.method_1727(word) > max) {
                String head = field_22793.method_27523(word, max);
                // If no prefix fits the width, one character is forced, so the word shrinks on
                // every pass and the loop ends.
                if (head.isEmpty()) head = word.substring(0, 1);
                if (!line.isEmpty()) out.add(line.toString());
                out.add(head);
                line = new StringBuilder();
                word = word.substring(head.length());
            }
            String probe = line.isEmpty() ? word : line + " " + word;
            // A word that overflows the current line starts a new line. On an empty line it is
            // kept even though it overflows, though the loop above has already cut it to fit.
            if (field_22793.method_1727(probe) > max && !line.isEmpty()) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(probe);
            }
        }
        // Empty or all-space text can return no lines, which gives a bubble of padding height
        // only.
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    private String trim(String s, int max) {
        if (field_22793.method_1727(s) <= max) return s;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Characters are added while the prefix plus an ellipsis still fits. If even the first
            // character does not fit, only the ellipsis is returned.
            if (field_22793.method_1727(sb.toString() + c + "…") > max) break;
            sb.append(c);
        }
        return sb + "…";
    }

    // ---- people who aren't friends: the public stories ------------------

    /** Grid of public stories from people you have not added. */
    private void renderDiscover(class_332 ctx, int x, int top, int w, int bottom,
                                int mx, int my) {
        // Cleared first so that the early return on an empty list also leaves no stale hits.
        discoverHits.clear();
        List<Stories.Teller> people = Stories.discover();
        ctx.method_51433(field_22793, "Public stories", x + 2, top, 0xFFEDEFF7, false);
        ctx.method_51433(field_22793, "From people you have not added", x + 2, top + 12,
            Theme.alpha(0xFF8A90A6, 170), false);
        String hint = "Pick someone on the left to talk to.";
        ctx.method_51433(field_22793, hint, x + 2, bottom - 10,
            Theme.alpha(0xFF8A90A6, 130), false);

        int gridTop = top + 28, gridBottom = bottom - 18;
        if (people.isEmpty()) {
            ctx.method_51433(field_22793, "Nothing public right now", x + 2, gridTop + 6,
                0xFF8A90A6, false);
            discMax = 0;
            return;
        }

        int gap = 8;
        int minTile = 108;
        // At least two columns are used, each at least 108 wide where there is room. Example: w =
        // 400 gives (400 + 8) / 116 = 3 columns, each (400 - 16) / 3 = 128 wide.
        int cols = Math.max(2, (w + gap) / (minTile + gap));
        int tw = (w - gap * (cols - 1)) / cols;
        int th = 62;
        // Rows are a ceiling division. Seven people in 3 columns give 3 rows, and the scroll limit
        // is whatever the rows exceed beyond the grid band.
        int rows = (people.size() + cols - 1) / cols;
        discMax = Math.max(0, rows * (th + gap) - (gridBottom - gridTop));
        discScrollTarget = Math.max(0, Math.min(discScrollTarget, discMax));
        discScroll += (discScrollTarget - discScroll) * 0.35f;
        if (Math.abs(discScrollTarget - discScroll) < 0.5f) discScroll = discScrollTarget;

        Round.clipRows(ctx, x, gridTop, x + w, gridBottom);
        for (int i = 0; i < people.size(); i++) {
            Stories.Teller t = people.get(i);
            int tx = x + (i % cols) * (tw + gap);
            int ty = gridTop + (i / cols) * (th + gap) - (int) discScroll;
            // Tiles entirely outside the band are skipped; partly visible ones are drawn within
            // the clip.
            if (ty + th < gridTop || ty > gridBottom) continue;
            boolean hov = mx >= tx && mx <= tx + tw && my >= ty && my <= ty + th
                && my >= gridTop && my <= gridBottom;
            Glass.tile(ctx, tx, ty, tw, th, 6, Glass.CARD,
                hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);

            int head = 22, hx = tx + (tw - head) / 2, hy = ty + 6;
            int rim = t.hasUnseen() ? 0xFFB794F6 : Theme.alpha(0xFF8A90A6, 120);
            Round.framed(ctx, hx - 3, hy - 3, head + 6, head + 6, 10, 0, rim);
            class_7532.method_52722(ctx, SkinFetcher.skinFor(t.uuid()), hx, hy, head);
            ctx.method_25300(field_22793, trim(t.name(), tw - 8), tx + tw / 2,
                hy + head + 5, hov || t.hasUnseen() ? 0xFFEDEFF7 : 0xFF9AA0B4);
            String sub = t.count() == 1 ? "1 story" : t.count() + " stories";
            ctx.method_25300(field_22793, sub, tx + tw / 2, hy + head + 16,
                Theme.alpha(0xFF8A90A6, 170));

            // The hit box is cut to the visible part of the tile, so a half-scrolled tile cannot
            // be clicked through the header or the hint line.
            int hitTop = Math.max(ty, gridTop), hitEnd = Math.min(ty + th, gridBottom);
            if (hitEnd > hitTop) {
                discoverHits.add(new Object[]{new Rect(tx, hitTop, tw, hitEnd - hitTop), t});
            }
        }
        ctx.method_44380();
    }

    // ---- input ---------------------------------------------------------

    private HeaderChips.Hit chips;

    /**
     * Checks run in a fixed order: chips, nav, Public, Memories, the rail plus, rail tiles, the
     * context menu, opening the menu, header buttons, fields, row actions, Send, the grid, then
     * friend rows. An earlier match hides any later rectangle under the same point.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Header chips take the click first.
        if (HeaderChips.click(chips, this, v(click.comp_4798()), v(click.comp_4799()))) return true;

        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (Nav.click(mx, my, Nav.Dest.SOCIAL)) return true;
        if (publicRect.has(mx, my)) {
            selected = null; selectedName = "";
            typingDraft = false;
            return true;
        }
        if (memoriesRect.has(mx, my)) {
            class_310.method_1551().method_1507(new MemoriesScreen(this));
            return true;
        }
        if (railAddRect.has(mx, my)) {
            field_22787.method_1507(new StoryComposerScreen(this));
            return true;
        }
        for (Object[] hit : railHits) {
            if (((Rect) hit[0]).has(mx, my)) {
                Stories.Teller t = (Stories.Teller) hit[1];
                if (t == null) field_22787.method_1507(new StoryComposerScreen(this));
                else field_22787.method_1507(new StoryViewerScreen(this, t.uuid(),
                    t.mine() ? "Your story" : t.name()));
                return true;
            }
        }
        // Context menu first: any click closes it; its own rows act.
        if (ctxFriend != null) {
            for (Object[] c : ctxHits) {
                if (((Rect) c[0]).has(mx, my)) { runContext((int) c[1]); return true; }
            }
            ctxFriend = null;
            return true;
        }
        // Only a click with button index 1 on a friend row opens the menu, anchored at the
        // pointer.
        if (click.method_74245() == 1) {
            for (Object[] r : rowHits) {
                if (((Rect) r[0]).has(mx, my)) {
                    ctxFriend = (Social.Friend) r[1];
                    ctxX = (int) mx;
                    ctxY = (int) my;
                    return true;
                }
            }
        }
        if (backRect.has(mx, my)) { method_25419(); return true; }
        if (bellRect.has(mx, my)) {
            SocialToast.setEnabled(!SocialToast.enabled());
            ConfigManager.save();
            return true;
        }
        if (requestsRect.has(mx, my)) {
            showRequests = !showRequests;
            scrollTarget = 0;
            return true;
        }
        if (addRect.has(mx, my)) { typingAdd = true; typingDraft = false; return true; }
        // Focus is exclusive: focusing one text field unfocuses the other.
        if (draftRect.has(mx, my)) { typingDraft = true; typingAdd = false; return true; }

        // Action hits are tested before row hits, so Accept, Decline and Join do not also select
        // the row underneath.
        for (Object[] a : actionHits) {
            if (((Rect) a[0]).has(mx, my)) {
                Social.Friend f = (Social.Friend) a[1];
                switch (String.valueOf(a[2])) {
                    case "accept" -> Social.accept(f.uuid().toString(), null);
                    case "remove" -> Social.remove(f.uuid().toString(), null);
                    case "join" -> joinServer(f.server());
                    default -> {}
                }
                return true;
            }
        }
        if (sendRect.has(mx, my)) { sendDraft(); return true; }

        for (Object[] d : discoverHits) {
            if (((Rect) d[0]).has(mx, my)) {
                Stories.Teller t = (Stories.Teller) d[1];
                field_22787.method_1507(new StoryViewerScreen(this, t.uuid(), t.name()));
                return true;
            }
        }

        // Rows for pending requests consume the click without opening a conversation, which only
        // accepted friends get.
        for (Object[] r : rowHits) {
            if (((Rect) r[0]).has(mx, my)) {
                Social.Friend f = (Social.Friend) r[1];
                if (f.accepted()) {
                    selected = f.uuid();
                    selectedName = f.name();
                    chatStick = true;
                    chatSnap = true;
                    Social.open(f.uuid());
                    typingDraft = true;
                    typingAdd = false;
                }
                return true;
            }
        }
        // A click on empty space unfocuses both fields before the default handling runs.
        typingAdd = false;
        typingDraft = false;
        return super.method_25402(click, doubled);
    }

    private void sendDraft() {
        // Nothing is sent without an open conversation or with a blank draft, or while an earlier
        // send awaits its callback.
        if (selected == null || draft.isBlank() || sending) return;
        String pending = draft;
        sending = true;
        // The callback clears the sending flag. When Social reports a problem, it restores the
        // sent text into the draft.
        Social.send(selected, pending, problem -> {
            sending = false;
            // A rejected line should not be silently lost.
            if (problem != null) draft = pending;
        });
        // The field empties before Social answers, and sticking makes the log follow the new
        // message.
        draft = "";
        chatStick = true;
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        double vx = v(mx);
        // The pane to scroll is chosen by pointer x only: anything left of the sidebar's right
        // edge scrolls the friends list, at 18 units per wheel step.
        if (vx < winX + PAD + SIDE_W) {
            scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vert * 18));
        } else if (selected == null) {
            discScrollTarget = Math.max(0, Math.min(discMax, discScrollTarget - (float) vert * 18));
        } else {
            chatScrollTarget = Math.max(0, Math.min(chatMax, chatScrollTarget - (float) vert * 18));
            // Scrolling back to the bottom turns sticking on again, so new messages are followed
            // once more.
            chatStick = chatScrollTarget >= chatMax;
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Input that fails method_74227 goes straight to the superclass.
        if (!input.method_74227()) return super.method_25400(input);
        // The add query is capped at 16 characters and the draft at 256. A character past a cap
        // falls through to the superclass.
        if (typingAdd && addQuery.length() < 16) {
            addQuery += input.method_74226();
            return true;
        }
        if (typingDraft && draft.length() < 256) {
            draft += input.method_74226();
            Social.typing(selected);
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Editing keys are handled only while a field has focus. Escape then only unfocuses it,
        // and a second Escape closes the screen.
        if (typingAdd || typingDraft) {
            // Paste and copy first.
            if (Clip.isPaste(input.comp_4795(), input.comp_4797())) {
                // Paste respects the same 16 and 256 limits as typing does.
                if (typingAdd) addQuery = Clip.paste(addQuery, 16);
                else { draft = Clip.paste(draft, 256); Social.typing(selected); }
                return true;
            }
            if (Clip.isCopy(input.comp_4795(), input.comp_4797())) {
                Clip.copy(typingAdd ? addQuery : draft);
                return true;
            }
            switch (input.comp_4795()) {
                case GLFW.GLFW_KEY_ESCAPE -> { typingAdd = false; typingDraft = false; return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (typingAdd) {
                        // A blank query is ignored. Otherwise the trimmed name is requested and
                        // the field is emptied but stays focused.
                        if (!addQuery.isBlank()) { Social.request(addQuery.trim(), null); addQuery = ""; }
                    } else {
                        sendDraft();
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Backspace removes one character and is consumed even when the field is
                    // already empty.
                    if (typingAdd && !addQuery.isEmpty())
                        addQuery = addQuery.substring(0, addQuery.length() - 1);
                    else if (typingDraft && !draft.isEmpty()) {
                        draft = draft.substring(0, draft.length() - 1);
                        Social.typing(selected);
                    }
                    return true;
                }
                default -> {}
            }
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Returns to the screen passed in at construction.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /** Address of the multiplayer server we are on, or empty. */
    private static String currentServer() {
        class_310 mc = class_310.method_1551();
        // Yields an empty string when method_1542 is true or no server info exists, which keeps
        // every Join button visible for a friend with a server in that state.
        if (mc == null || mc.method_1542()) return "";
        class_642 info = mc.method_1558();
        return info == null || info.field_3761 == null ? "" : info.field_3761;
    }

    private void joinServer(String address) {
        // A blank address is ignored.
        if (address == null || address.isBlank()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        try {
            // Drop the current world first if we are in one.
            if (mc.field_1687 != null) mc.method_76795(new class_442(), false);
            // The address is parsed and a server entry is built that uses it as both name and
            // address. Any exception is logged and swallowed, so the game keeps running on a
            // failed join.
            class_412.method_36877(
                new class_442(), mc,
                class_639.method_2950(address),
                new class_642(address, address,
                    class_642.class_8678.field_45611), false, null);
        } catch (Exception e) {
            Aurora.LOG.warn("Join friend failed", e);
        }
    }
}

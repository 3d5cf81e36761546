/*
 * Shows the saved accounts as a scrollable list where a click switches to an account or removes
 * it, and adds new ones through either a browser redirect sign-in or a device code that is polled
 * until approved. Each draw rebuilds the hit rectangles (back, add, copy, open and the per-row
 * entries), and the click handler tests the rectangles from the last draw. Sign-in, polling and
 * token refresh run on daemon threads. Those threads share the volatile `pending` and `working`
 * fields with the drawing and input code. A non-null `pending` swaps the list view for the
 * device-code view, and `working` lets only one background task start at a time.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.auth.Accounts;
import dev.weldera.aurora.auth.BrowserAuth;
import dev.weldera.aurora.auth.MsAuth;
import dev.weldera.aurora.util.SkinFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7532;

/**
 * Account management, in the Aurora style.
 *
 * <p>Two ways to sign in sit behind one button. When {@code BrowserAuth} is
 * configured we open a sign-in page and catch the redirect there. Otherwise we
 * show a device code instead.
 */
public final class AccountsScreen extends class_437 implements GlassScreen {

    /**
     * Uses the current W and H, which the draw pass refreshes from Theme, so the glass ground
     * follows the window size.
     */
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, 12);}

    /**
     * Starts from Theme so the window size is valid before the first draw, then is re-read on
     * every draw.
     */
    private int W = Theme.winW(), H = Theme.winH();
    private static final int RAD = 12, PAD = 16, ROW_H = 34;
    private static final int HEAD = 18, BTN_H = 22;

    private final class_437 parent;
    private int winX, winY;
    /**
     * Zero means not drawn yet; the first draw stores the time and hands it to Chrome.begin.
     */
    private long openedAt;

    /**
     * Edges are inclusive, so Rect(10, 0, 5, 5) accepts x from 10 through 15.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h;}}

    /**
     * Shared zero-size placeholder, so hit tests before the first draw need no null checks.
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);
    private Rect backRect = NOWHERE, addRect = NOWHERE, doneRect = NOWHERE, copyRect = NOWHERE, openRect = NOWHERE;
    /**
     * Each entry is {clipped Rect, Accounts.Saved, "switch" or "remove"}; the list is rebuilt on
     * every renderList.
     */
    private final List<Object[]> rowHits = new ArrayList<>();

    /** Eased scroll for the account list. */
    private float scroll, scrollTarget, maxScroll;

    /**
     * Written by worker threads and read by drawing and input; non-null selects the device-code
     * view.
     */
    private volatile MsAuth.DeviceCode pending;
    private volatile boolean working;
    /**
     * Wall-clock millis before which pollIfDue will not start another poll.
     */
    private long nextPoll;


    private HeaderChips.Hit chips;

    public AccountsScreen(class_437 parent) {
        super(class_2561.method_43470("Accounts"));
        this.parent = parent;
    }

    @Override public boolean method_25421() { return false;}


    /** GUI coordinates scaled up to the virtualised canvas this screen renders on. */
    private static double v(double gui) { return HudScale.toVirtual(gui);}

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, this.field_22789, this.field_22790);
        Glass.mark(ctx);
        // Polling is driven from drawing, so a code is only checked while this screen is being
        // drawn.
        pollIfDue();

        HudScale.push(ctx);
        W = Theme.winW();
        H = Theme.winH();
        // Mouse position is moved into the same virtual space the rectangles are built in, so hit
        // tests line up.
        int mx = (int) v(gmx), my = (int) v(gmy);
        // Centres the window; for example, a canvas width of 640 and W of 400 give winX 120.
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        if (openedAt == 0) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);


        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

        int bs = BTN_H;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, -1183753);
        ctx.method_51433(this.field_22793, "Accounts", winX + PAD + bs + 10, winY + 18, -1183753, false);

        // Nav sits at the right edge; the chips stop short of it.
        Nav.render(ctx, this.field_22793, winX + W - PAD, winY + 23, Nav.Dest.ACCOUNTS, mx, my);
        // Nav is drawn first, so Nav.leftEdge() gives the limit the chips must stop at.
        chips = HeaderChips.render(ctx, this.field_22793, winX, winY, W, Nav.leftEdge(), mx, my);

        if (pending != null) renderPending(ctx, mx, my);
        else renderList(ctx, mx, my);
        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    // ---- List (eased scroll, in the Aurora grammar) ----------------------

    /** Top of the scroll area, below the header and its rule. */
    private int listTop() { return winY + 44;}

    /** Bottom of the scroll area, above the Add button. */
    private int listBottom() { return winY + H - PAD - BTN_H - 8;}

    /** Clamp the scroll target, ease toward it, and fix {@link #maxScroll} for this frame. */
    private void advanceScroll(int contentH) {
        // For example, 5 accounts give contentH 5*38-4 = 186, and with H = 200 the viewport is
        // 200-90 = 110, so maxScroll is 76.
        maxScroll = Math.max(0, contentH - (listBottom() - listTop()));
        // Clamped again on every frame because the list can shrink (a removal) after the wheel set
        // the target.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        // Closes 35% of the gap each frame; going from 0 toward 76 gives about 26.6, then 43.9.
        scroll += (scrollTarget - scroll) * 0.35f; // eased, so it carries rather than snapping
        // Without this snap the remaining gap only shrinks and never reaches zero.
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;
    }

    /** A rounded scrollbar that only appears when there’s something to scroll toward. */
    private void scrollbar(class_332 ctx, int x, int w, int contentH) {
        if (maxScroll <= 0) return;
        int top = listTop(), trackH = listBottom() - top;
        // Thumb size is proportional to the visible share with a 24 px floor; a track of 110 and
        // content of 186 give 65.
        int barH = Math.max(24, (int) ((float) trackH * trackH / contentH));
        // scroll/maxScroll runs 0..1, and the early return above keeps maxScroll above zero here.
        int barY = top + Math.round((trackH - barH) * (scroll / maxScroll));
        Round.rect(ctx, x + w - 4, top, 4, trackH, 2, Theme.alpha(0xFFFFFFFF, 40));
        Round.rect(ctx, x + w - 4, barY, 4, barH, 2, Theme.alpha(0xFFFFFFFF, 130));
    }

    /** The visible part of a row that may be scrolled out, or {@code null} if nothing shows. */
    private Rect clipToView(Rect r) {
        int t = Math.max(r.y(), listTop());
        int b = Math.min(r.y() + r.h(), listBottom());
        // Returns null when the row lies wholly above or below the viewport.
        return b > t ? new Rect(r.x(), t, r.w(), b - t) : null;
    }

    /** Register a hit rect clipped to the list viewport, so clicks can’t land outside it. */
    private void hit(Rect r, Object target, String what) {
        Rect v = clipToView(r);
        // A row clipped away entirely registers nothing, so it cannot be clicked.
        if (v != null) rowHits.add(new Object[]{v, target, what});
    }

    private void renderList(class_332 ctx, int mx, int my) {
        rowHits.clear();
        int x = winX + PAD, w = W - PAD * 2;
        int top = listTop(), bottom = listBottom();
        UUID current = Accounts.current();
        List<Accounts.Saved> saved = Accounts.all();

        // Zeroing maxScroll makes the wheel handler clamp the target to 0 while the list is empty.
        if (saved.isEmpty()) {
            maxScroll = 0;
            ctx.method_51433(this.field_22793, "No saved accounts", x, top + 6, -7696218, false);
            ctx.method_51433(this.field_22793, "Add one below. You approve it in a browser,", x, top + 20, Theme.alpha(-7696218, 150), false);
            ctx.method_51433(this.field_22793, "so no password is ever typed here.", x, top + 31, Theme.alpha(-7696218, 150), false);
        } else {
            // Rows are 34 px with a 4 px gap between them; the last row's trailing gap is
            // subtracted.
            int contentH = saved.size() * (ROW_H + 4) - 4;
            advanceScroll(contentH);
            int gutter = maxScroll > 0 ? 8 : 0;       // leave room for the bar + its gap
            int rw = w - gutter;

            Round.clipRows(ctx, x, top, x + w, bottom);
            // Rows start at the viewport top shifted up by the eased scroll, truncated to whole
            // pixels.
            int y = top - (int) scroll;
            for (Accounts.Saved a : saved) {
                // Only rows touching the viewport are drawn and register hits; the others still
                // advance y.
                if (y + ROW_H >= top && y <= bottom)
                    drawSavedRow(ctx, a, x, y, rw, mx, my, a.uuid().equals(current));
                y += ROW_H + 4;
            }
            ctx.method_44380();
            scrollbar(ctx, x, w, contentH);
        }

        // Add sits at the bottom, with the status beside it.
        int bw = 130;
        addRect = new Rect(x, winY + H - PAD - BTN_H, bw, BTN_H);
        // Hover is suppressed while a task runs, because beginAdd ignores clicks then.
        boolean ahov = addRect.has(mx, my) && !working;
        Round.rect(ctx, addRect.x(), addRect.y(), bw, BTN_H, 6, ahov ? Theme.alpha(-4745994, 150) : 620756991);
        ctx.method_25300(this.field_22793, working ? "Starting…" : "Add account", addRect.x() + bw / 2, addRect.y() + 7, ahov ? -1183753 : -6643532);

        // The status shares the button row, trimmed to what's left of it.
        int textLeft = x + bw + 10;
        String st = Accounts.status();
        if (!st.isEmpty())
            ctx.method_51433(this.field_22793, trim(st, (winX + W - PAD) - textLeft), textLeft, addRect.y() + 7, -7696218, false);
    }

    /** Cut {@code s} to fit {@code maxWidth} pixels, adding an ellipsis. */
    private String trim(String s, int maxWidth) {
        // No room at all yields an empty string rather than a lone ellipsis.
        if (maxWidth <= 0) return "";
        if (this.field_22793.method_1727(s) <= maxWidth) return s;
        // Six pixels are held back for the appended ellipsis.
        return this.field_22793.method_27523(s, Math.max(0, maxWidth - 6)) + "…";
    }

    private void drawSavedRow(class_332 ctx, Accounts.Saved a, int x, int y, int w, int mx, int my, boolean isCurrent) {
        // Hover has to respect the list bounds, because rows scroll underneath.
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + ROW_H && my >= listTop() && my <= listBottom();
        Glass.tile(ctx, x, y, w, ROW_H, 6,
            isCurrent ? Glass.CARD_ON : Glass.CARD,
            isCurrent ? Theme.alpha(-4745994, 55) : (hov ? 620756991 : 352321535),
            hov ? 1f : 0f);

        // The face of the account, not a generic icon.
        int hx = x + 8, hy = y + 8;
        class_7532.method_52722(ctx, SkinFetcher.skinFor(a.uuid()), hx, hy, 18);

        ctx.method_51433(this.field_22793, a.name(), hx + 18 + 8, y + 8, isCurrent ? -1183753 : -6643532, false);
        ctx.method_51433(this.field_22793, isCurrent ? "playing as" : "click to switch", hx + 18 + 8, y + 19, Theme.alpha(-7696218, 170), false);

        String rm = "remove";
        // The remove pill is the text width plus 12 px of padding, right-aligned 6 px from the row
        // edge.
        int rw = this.field_22793.method_1727(rm) + 12;
        int rx = x + w - rw - 6, ry = y + 10;
        boolean rhov = mx >= rx && mx <= rx + rw && my >= ry && my <= ry + 14 && my >= listTop() && my <= listBottom();
        if (rhov) Round.rect(ctx, rx, ry, rw, 14, 5, Theme.alpha(-2073508, 90));
        ctx.method_25300(this.field_22793, rm, rx + rw / 2, ry + 3, rhov ? -1183753 : Theme.alpha(-7696218, 160));

        // The switch area ends 10 px before the pill's right-side width, which leaves a 4 px gap
        // between the two hit areas.
        hit(new Rect(x, y, w - rw - 10, ROW_H), a, "switch");
        hit(new Rect(rx, ry, rw, 14), a, "remove");
    }

    private void renderPending(class_332 ctx, int mx, int my) {
        // A local copy, because a worker may set pending to null between the check and the use.
        MsAuth.DeviceCode code = pending;
        if (code == null) return;
        int x = winX + 16, w = W - 32, y = winY + 52;

        ctx.method_51433(this.field_22793, "A sign-in page should have opened in your browser.", x, y, -6643532, false);
        ctx.method_51433(this.field_22793, "If it asks for a code, this is it:", x, y + 12, -6643532, false);

        int bh = 34;
        Round.rect(ctx, x, y + 30, w, bh, 12, Theme.alpha(0x1F0A0C15, 210));
        ctx.method_25300(this.field_22793, code.userCode(), x + w / 2, y + 30 + (bh - 8) / 2, -4745994);

        int cw = 110, ch = 20;
        copyRect = new Rect(x, y + 74, cw, ch);
        boolean chov = copyRect.has(mx, my);
        Round.rect(ctx, copyRect.x(), copyRect.y(), cw, ch, 6, chov ? Theme.alpha(-4745994, 150) : 620756991);
        ctx.method_25300(this.field_22793, "Copy code", copyRect.x() + cw / 2, copyRect.y() + 6, chov ? -1183753 : -6643532);

        int ow = 110, ox = x + cw + 8;
        openRect = new Rect(ox, y + 74, ow, ch);
        boolean ohov = openRect.has(mx, my);
        Round.rect(ctx, ox, y + 74, ow, ch, 6, ohov ? Theme.alpha(-4745994, 150) : 620756991);
        ctx.method_25300(this.field_22793, "Open again", ox + ow / 2, y + 80, ohov ? -1183753 : -6643532);

        ctx.method_51433(this.field_22793, "Waiting for you to approve it" + dots(), x, y + 104, Theme.alpha(-7696218, 190), false);
        String st = Accounts.status();
        if (!st.isEmpty()) ctx.method_51433(this.field_22793, st, x, y + 118, -37266, false);

        ctx.method_51433(this.field_22793, "Escape to cancel", x, winY + H - PAD - 8, Theme.alpha(-7696218, 140), false);
    }

    private String dots() {
        // Cycles through 0 to 3 dots every 400 ms; for example, 1000 ms gives 2, so "..".
        return ".".repeat((int) (System.currentTimeMillis() / 400 % 4));
    }

    // ---- Actions ---------------------------------------------------------

    /** Start the sign-in and catch the redirect. */
    private void beginBrowserAdd() {
        // working was already set by beginAdd; this worker clears it in finally, whatever the
        // outcome.
        run(() -> {
            try {
                // Blocks this worker until the redirect arrives or fails, forwarding progress text
                // to the status line.
                MsAuth.Account acc = BrowserAuth.signIn(s -> Accounts.setStatus(s));
                Accounts.put(acc);
                Accounts.apply(acc);
            } catch (MsAuth.AuthException e) {
                Accounts.setStatus(e.getMessage());
            } catch (Exception e) {
                Accounts.setStatus("Sign-in failed: " + e.getClass().getSimpleName());
            } finally {
                working = false;
            }
        });
    }

    private void pollIfDue() {
        MsAuth.DeviceCode code = pending;
        // Skipped while any task runs, so two polls never overlap.
        if (code == null || working) return;
        long now = System.currentTimeMillis();
        if (now < nextPoll) return;
        // An expired code drops back to the list instead of polling further.
        if (code.expired()) {
            pending = null;
            Accounts.setStatus("That code expired.");
            return;
        }
        // Waits at least 2 seconds between polls; an interval of 5 gives 5000 ms, and an interval
        // of 0 gives 2000 ms.
        nextPoll = now + Math.max(2, code.interval()) * 1000L;
        // Set on the drawing side before the thread starts, so the next frame cannot start a
        // second poll.
        working = true;
        run(() -> {
            try {
                Optional<MsAuth.Account> done = MsAuth.tryComplete(code);
                // An empty result means the code is not approved yet; pending stays, and the next
                // poll waits for nextPoll.
                if (done.isPresent()) {
                    MsAuth.Account acc = done.get();
                    Accounts.put(acc);
                    Accounts.apply(acc);
                    pending = null;
                }
            } catch (MsAuth.AuthException e) {
                // An auth error ends this code and returns to the list.
                pending = null;
                Accounts.setStatus(e.getMessage());
            } catch (Exception e) {
                // Other errors keep the pending code, so polling carries on.
                Accounts.setStatus("Sign-in failed. Try again.");
            } finally {
                working = false;
            }
        });
    }

    private void beginAdd() {
        if (working) return;
        working = true;
        // Clears old status first; callers that want their own message must set it after this
        // call.
        Accounts.setStatus("");

        // When BrowserAuth is configured, use the redirect flow; the device-code
        // flow is the fallback.
        if (BrowserAuth.configured()) {
            // working stays true until the browser worker's finally clears it.
            beginBrowserAdd();
            return;
        }

        run(() -> {
            try {
                MsAuth.DeviceCode code = MsAuth.begin();
                // pollIfDue cannot run until working is cleared in finally, so nextPoll is set
                // before the first poll.
                pending = code;
                // The first poll comes one interval after the code is issued, with no 2-second
                // floor here.
                nextPoll = System.currentTimeMillis() + code.interval() * 1000L;
                class_310 mc = class_310.method_1551();
                // The clipboard write is handed to mc.execute rather than done on this worker
                // thread.
                mc.execute(() -> mc.field_1774.method_1455(code.userCode()));
                Accounts.setStatus("Code copied. Sign in in your browser.");
                class_156.method_668().method_670(code.signInUrl());
            } catch (MsAuth.AuthException e) {
                Accounts.setStatus(e.getMessage());
            } catch (Exception e) {
                Accounts.setStatus("Could not reach Microsoft: " + e.getClass().getSimpleName());
            } finally {
                working = false;
            }
        });
    }

    private void switchTo(Accounts.Saved saved) {
        if (working) return;
        // Without a refresh token the account must go through the add flow again.
        if (saved.refreshToken() == null || saved.refreshToken().isBlank()) {
            // No refresh token, so the account has to be added again.
            beginAdd();
            // Comes after beginAdd so its status clear does not erase this message.
            Accounts.setStatus("Sign in as " + saved.name());
            return;
        }
        // A usable saved session is applied at once, with no network call and no background task.
        if (saved.sessionUsable()) {
            Accounts.apply(new MsAuth.Account(saved.uuid(), saved.name(), saved.sessionToken(), saved.refreshToken(), saved.xuid()));
            return;
        }
        working = true;
        Accounts.setStatus("Signing in as " + saved.name() + "…");
        run(() -> {
            try {
                // A fresh account from the refresh token is saved and then applied.
                MsAuth.Account acc = MsAuth.refresh(saved.refreshToken());
                Accounts.put(acc);
                Accounts.apply(acc);
            } catch (MsAuth.AuthException e) {
                Accounts.setStatus(e.getMessage());
            } catch (Exception e) {
                Accounts.setStatus("Could not sign in as " + saved.name());
            } finally {
                working = false;
            }
        });
    }

    private static void run(Runnable task) {
        Thread t = new Thread(task, "Aurora-Accounts");
        // Daemon, so a hung sign-in does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // ---- Input -----------------------------------------------------------

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The order is chips, then Nav, then back, then the view-specific targets; the first one
        // that handles the click ends it.
        if (HeaderChips.click(chips, this, v(click.comp_4798()), v(click.comp_4799()))) return true;

        // Then Nav, so it works from here too.
        double nmx = v(click.comp_4798()), nmy = v(click.comp_4799());
        if (Nav.click(nmx, nmy, Nav.Dest.ACCOUNTS)) return true;
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) {method_25419();return true;}

        MsAuth.DeviceCode code = pending;
        // While a code is pending every remaining click is consumed, so Add and the rows cannot be
        // reached.
        if (code != null) {
            if (copyRect.has(mx, my) && field_22787 != null) {
                field_22787.field_1774.method_1455(code.userCode());
                Accounts.setStatus("Code copied");
            } else if (openRect.has(mx, my)) {
                class_156.method_668().method_670(code.signInUrl());
            }
            return true;
        }

        if (addRect.has(mx, my)) {beginAdd();return true;}

        // Row hits, already clipped to the viewport, so a scrolled-out row can’t
        // be clicked through the header.
        for (Object[] r : rowHits) {
            // Rectangles come from the last renderList, and the first matching entry wins.
            if (((Rect) r[0]).has(mx, my)) {
                var a = ((Accounts.Saved) r[1]);
                // Remove acts at once with no confirmation; the next draw reflects the shorter
                // list.
                if ("remove".equals(r[2])) Accounts.remove(a.uuid()); else switchTo(a);
                return true;
            }
        }

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (pending != null) return true; // the device-code view has no list to scroll
        // Each wheel unit moves 24 px, with positive values moving up; from a target of 50, a
        // value of 1 gives 26. The clamp uses the maxScroll from the last frame.
        scrollTarget = Math.max(0, Math.min(scrollTarget - (float) vertical * 24, maxScroll));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256) {
            // While waiting on a code, Escape cancels the sign-in rather than
            // throwing the whole screen away.
            if (pending != null) {
                // Leaves the screen open and returns to the list, clearing the code's status text.
                pending = null;
                Accounts.setStatus("");
                return true;
            }
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent);}
}

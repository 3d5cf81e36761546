/*
 * Draws a centred window showing one player's profile and handles the clicks, scrolling and typing
 * on it. Each frame the render method rebuilds the layout from the current window size. It draws a
 * title strip, a left identity column, a right column of stats, a tier grid and name history, and
 * last a single queued tooltip. While drawing, it stores the clickable rectangles and scroll
 * viewports in fields, and the input methods hit-test against them, so a click acts on the layout
 * of the last frame drawn. A search resolves a name against the current connection's players, else
 * asynchronously, and a sequence counter drops late answers.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.CapeManager;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.Trails;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.module.modules.NameplatesModule;
import dev.weldera.aurora.module.modules.TierTaggerModule;
import dev.weldera.aurora.player.NameHistory;
import dev.weldera.aurora.player.PlayerRender;
import dev.weldera.aurora.player.Tiers;
import dev.weldera.aurora.render.KillEffectRenderer;
import dev.weldera.aurora.render.WingRenderer;
import dev.weldera.aurora.social.Badges;
import dev.weldera.aurora.social.Social;
import dev.weldera.aurora.util.SkinFetcher;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * A player's profile: head, name, stats, tiers and name history.
 *
 * <p>Opened for the local player or a given one, or searched for by name,
 * against online players first and then through an asynchronous lookup.
 */
public final class PlayerProfileScreen extends class_437 implements GlassScreen {

    /** The window's bounds, centred, with its corner radius. */
    @Override
    public int[] glassGround() {
        // Uses the same W, H and RAD as the render pass, so these bounds match the panel drawn
        // there; W and H are only refreshed when a frame renders.
        return GlassScreen.centred(W, H, RAD);
    }
    /**
     * Not final, because render reloads both from Theme on every frame.
     */
    private int W = Theme.winW();
    private int H = Theme.winH();
    private static final int PAD = 16;
    private static final int COL_GAP = 12;
    private static final int IDENT_MIN_W = 168;
    private static final int IDENT_MAX_W = 236;
    private static final int STAT_H = 46;
    /**
     * Minimum tier tile height; renderTiers may stretch tiles up to 96 and then offsets their
     * content by half the extra height.
     */
    private static final int TIER_H = 62;
    // Height bounds for the name history panel.
    private static final int NAME_MAX_H = 84;
    /**
     * With NAME_MAX_H these clamp a third of the right column's height, so the history panel is 48
     * to 84 tall.
     */
    private static final int NAME_MIN_H = 48;
    private static final int RAD = 12;
    /**
     * The screen returned to when this one closes, either by the back button or by escape.
     */
    private final class_437 parent;
    /**
     * Top-left corner of the window in scaled coordinates, recomputed each frame; renderTip uses
     * it to keep tooltips inside the window.
     */
    private int winX, winY;

    /** Whose profile this is; the local player's, until {@link #show} says otherwise. */
    private UUID uuid;
    /**
     * Shown under the portrait; null is drawn as a dash.
     */
    private String name;

    // Search field state.
    private String query = "";
    /**
     * True while the search field has focus; typed characters are added to query only then.
     */
    private boolean searching;
    /**
     * Drawn in red to the left of the search field; it also carries the "Looking up…" progress
     * text.
     */
    private String searchError;
    // Bumped by every lookup and every shown profile; an async answer for an older value is dropped.
    private int lookupSeq;
    /**
     * A hit area in scaled coordinates; has() includes both edges, so a 22-wide rect at x = 10
     * accepts 10 through 32.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /**
     * Placeholder for areas not laid out yet or not shown, such as the action buttons on one's own
     * profile.
     */
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private Rect sourceRect = NOWHERE, backRect = NOWHERE, searchRect = NOWHERE;
    /**
     * Only the last tip queued during a frame is drawn, because render resets this to null at the
     * start of each frame.
     */
    private String tip;
    private int tipX, tipY, tipH;
    /**
     * scroll eases toward scrollTarget each frame, and maxScroll bounds the target; all three are
     * in pixels of the history list.
     */
    private float scroll, scrollTarget;
    private int maxScroll;
    private Rect historyViewport = NOWHERE;
    /**
     * The tier grid's counterpart of the history scroll fields, bounded by tierMaxScroll.
     */
    private float tierScroll, tierScrollTarget;
    private int tierMaxScroll;
    private Rect tierViewport = NOWHERE;
    // The tier source epoch last seen; a change resets the tier scroll.
    private int lastSourceEpoch = -1;
    /**
     * Advanced each frame and subtracted from one coordinate passed to the live-entity drawing
     * call.
     */
    private float portraitYaw;

    /** Opens at {@code who}, or at the local player when it is null. */
    public PlayerProfileScreen(class_437 parent, UUID who, String named) {
        // Delegating first fills in the local player; a non-null who then replaces both fields, so
        // named is taken as given, even when it is null.
        this(parent);
        if (who != null) {
            uuid = who;
            name = named;
        }
    }

    public PlayerProfileScreen(class_437 parent) {
        super(class_2561.method_43470("Profile"));
        this.parent = parent;
        class_310 mc = class_310.method_1551();
        // Without a session uuid and name stay null, and every panel falls back to its empty
        // state.
        if (mc.method_1548() != null) {
            uuid = mc.method_1548().method_44717();
            name = mc.method_1548().method_1676();
        }
    }

    @Override
    public boolean method_25421() { return false; }

    // ── Render ───────────────────────────────────────────────────────────────

    private static double toVirtual(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        // The backdrop uses raw screen size before HudScale.push; everything after the push is in
        // the scaled space whose size HudScale.width and height report.
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        // Re-read the window size each frame so it reflows live.
        W = Theme.winW();
        H = Theme.winH();
        // Mouse positions arrive in screen units and are converted, so hit tests compare them
        // against rects laid out in scaled space.
        int mx = (int) toVirtual(gmx);
        int my = (int) toVirtual(gmy);
        int vw = HudScale.width();
        int vh = HudScale.height();
        winX = (vw - W) / 2;
        winY = (vh - H) / 2;
        // Cleared before any panel draws, so a tooltip appears only if something is hovered this
        // frame.
        tip = null;

        Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

        // Grows by 0.4 per frame, not per second, so the portrait turns faster at higher frame
        // rates; the modulo keeps it between 0 and 360.
        portraitYaw = (portraitYaw + 0.4f) % 360f;

        renderChrome(ctx, mx, my);
        // 46 leaves room for the title strip, whose controls span winY + 12 to winY + 34.
        int top = winY + 46;
        int bottom = winY + H - PAD;
        int inner = W - PAD * 2;
        // Identity column width: a share of the inner width, clamped.
        int identW = Math.max(IDENT_MIN_W, Math.min(IDENT_MAX_W, Math.round(inner * 0.34f)));

        // Example: W = 560 gives inner = 528, and 34% of that rounds to 180, which is inside the
        // 168–236 clamp; the right column then starts 12 pixels past the identity column.
        renderIdentity(ctx, mx, my, winX + PAD, identW, top, bottom);
        int rightX = winX + PAD + identW + COL_GAP;
        // The right column takes whatever width remains up to the window's right padding.
        int rightW = winX + W - PAD - rightX;
        int statH = 46;
        renderStats(ctx, rightX, rightW, top, statH);
        // Name history takes a third of the column height, clamped.
        int nameH = Math.max(NAME_MIN_H, Math.min(NAME_MAX_H, (bottom - top) / 3));
        // Example: with H = 340 the column spans 278, a third is 92, and the clamp makes it 84;
        // the tiers get everything from under the stats to 12 above the history heading.
        int tierTop = top + statH + COL_GAP;
        int histTop = bottom - nameH;
        renderTiers(ctx, mx, my, rightX, rightW, tierTop, histTop - 12);
        renderHistory(ctx, rightX, rightW, histTop, nameH);
        // Last, over everything it might sit on.
        renderTip(ctx);
        // Must pair with HudScale.push above; an early return between the two would leave the
        // scale applied.
        HudScale.pop(ctx);
    }

    /** The title strip: back button, title and search field. */
    private void renderChrome(class_332 ctx, int mx, int my) {
        int bs = 22;
        // Stored so that method_25402 can close the screen on a click inside it.
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x, backRect.y, bs, bs, 7, Glass.CARD,
                bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1.0f : 0.0f);
        ctx.method_25300(field_22793, "\u2039", backRect.x + bs / 2, backRect.y + 7, 0xFFEDEFF7);
        ctx.method_51433(field_22793, "Profile", winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);

        // Search, flush right.
        int sw = 190;
        int sx = winX + W - PAD - sw;
        int sy = winY + 12;
        searchRect = new Rect(sx, sy, sw, bs);
        Glass.of(ctx).rect(sx, sy, sw, bs).radius(6).style(Glass.WELL)
                .focus(searching ? 1.0f : 0.0f).submit();
        // The glass well is always submitted; when Glass.available() is false a plain rounded rect
        // is drawn as well, tinted while the field is focused.
        if (!Glass.available())
            Round.rect(ctx, sx, sy, sw, bs, 6,
                    searching ? Theme.alpha(0xFFB794F6, 45) : 0x1F0A0C15);

        // The placeholder shows only when the field is empty and unfocused; a focused empty field
        // shows just the blinking caret.
        String shown = query.isEmpty() && !searching ? "Look up a player\u2026" : query;
        int col = query.isEmpty() && !searching ? 0xFF8A90A6 : 0xFFEDEFF7;
        if (searching && Theme.caretOn()) shown = shown + "_";
        // The width minus 16 keeps 8 pixels of padding on each side of the text.
        ctx.method_51433(field_22793, trim(shown, sw - 16), sx + 8, sy + 7, col, false);
        // Right-aligned, so the error ends 8 pixels to the left of the search field.
        if (searchError != null)
            ctx.method_51433(field_22793, searchError,
                    sx - 8 - field_22793.method_1727(searchError), sy + 7, 0xFFFF6E6E, false);
    }

    /** Left column: portrait, name, online state, badges, actions, mutual friends and cosmetics. */
    private void renderIdentity(class_332 ctx, int mx, int my, int x, int cw, int y, int bottom) {
        Glass.tile(ctx, x, y, cw, bottom - y, RAD, Glass.CARD, 0x14FFFFFF);

        int pad = 12;
        int cx = x + pad;
        int iw = cw - pad * 2;
        // The portrait square is at most 72 and shrinks to the inner width on narrow columns; hx
        // centres it.
        int hs = Math.min(iw, 72);
        int hx = cx + (iw - hs) / 2;
        int hy = y + pad;
        Glass.tile(ctx, hx, hy, hs, hs, 6, Glass.WELL, Theme.alpha(0x1F0A0C15, 130));

        // A prepared render from PlayerRender takes priority over both fallbacks, and the flat
        // skin face is inset by 8 on each side.
        class_2960 render = PlayerRender.get(uuid);
        if (render != null) {
            ctx.method_25291(class_10799.field_56883, render,
                    hx, hy, 0f, 0f, hs, hs, hs, hs, 0xFFFFFFFF);
        } else {
            // No rendered portrait: the live entity if it is loaded, else the skin's face.
            class_1309 live = liveEntity();
            // The figure is drawn at 62% of the tile size.
            if (live != null) class_490.method_2486(ctx,
                    hx, hy, hx + hs, hy + hs, (int) (hs * 0.62f), 0.0625f,
                    hx + hs / 2.0f - portraitYaw, hy + hs * 0.35f, live);
            else class_7532.method_52722(ctx, skinTexture(), hx + 8, hy + 8, hs - 16);
        }

        int ty = hy + hs + 10;
        String shown = name == null ? "\u2014" : name;
        // Centre the name together with its mark, then draw the mark after it.
        int nameW = field_22793.method_1727(shown);
        // The mark's width, including its leading space, is counted in the centred block, so the
        // name and mark together stay centred.
        boolean mark = uuid != null && Cosmetics.isAuroraUser(uuid, isSelf());
        int block = nameW + (mark ? field_22793.method_1727(" \u2726") : 0);
        // max(0, …) pins a name wider than the column to the left edge instead of starting left of
        // the column.
        int nx = cx + Math.max(0, (iw - block) / 2);
        ctx.method_51433(field_22793, shown, nx, ty, 0xFFEDEFF7, false);
        if (mark) ctx.method_51433(field_22793, "\u2726", nx + nameW + 4, ty, 0xFFB794F6, false);
        ty += 14;
        // Any positive online-for value counts as online; zero or a missing uuid shows "Offline".
        long onlineFor = (uuid == null ? 0L : Cosmetics.onlineForOf(uuid));
        String state = onlineFor > 0 ? "Online for " + playLabel(onlineFor) : "Offline";
        int sw = field_22793.method_1727(state);
        ctx.method_51433(field_22793, state, cx + Math.max(0, (iw - sw) / 2), ty, Theme.alpha(0xFF8A90A6, 200), false);
        ty += 18;

        // Badges and mutual friends stop 56 above the inner bottom, which is the 42 taken by the
        // cosmetics row and its labels plus 14 clear; each step returns the y where the next one
        // starts.
        ty = renderBadges(ctx, mx, my, cx, iw, ty, bottom - pad - 30 - 26);
        ty = renderActions(ctx, mx, my, cx, iw, ty);
        renderMutual(ctx, cx, iw, ty, bottom - pad - 30 - 26);

        // Cosmetic slots along the bottom of the column.
        renderCosmetics(ctx, mx, my, cx, iw, bottom - pad - 30 - 12);
    }

    // ── Stats bar ────────────────────────────────────────────────────────────
    private void renderStats(class_332 ctx, int x, int cw, int y, int h) {
        // A missing uuid or a non-positive value shows a dash; the friend count is shown even when
        // it is zero.
        long play = uuid == null ? 0 : Cosmetics.playtimeFor(uuid);
        long first = uuid == null ? 0 : Cosmetics.firstSeenOf(uuid);
        int mates = uuid == null ? 0 : Cosmetics.friendsOf(uuid);
        String[] keys = {"PLAYTIME", "FIRST SEEN", "FRIENDS"};
        String[] vals = {play > 0 ? playLabel(play) : "\u2014",
                first > 0 ? monthYear(first) : "\u2014",
                String.valueOf(mates)};
        int gap = 8;
        // Three equal tiles with two 8-pixel gaps; integer division can leave up to 2 pixels
        // unused at the right.
        int tw = (cw - gap * 2) / 3;
        for (int i = 0; i < 3; i++) {
            int sx = x + i * (tw + gap);
            Glass.tile(ctx, sx, y, tw, h, 6, Glass.CARD, 0x14FFFFFF);
            ctx.method_51433(field_22793, keys[i], sx + 8, y + 8, 0xFF8A90A6, false);
            ctx.method_51433(field_22793, vals[i], sx + 8, y + 22, 0xFFEDEFF7, false);
        }
    }

    /** Epoch seconds, as the month and year it happened in. */
    private static String monthYear(long epochSeconds) {
        // Uses the system time zone, so a timestamp near a month boundary can show a different
        // month on machines in other zones; month names are always English short forms.
        LocalDate d = Instant.ofEpochSecond(epochSeconds)
                .atZone(ZoneId.systemDefault()).toLocalDate();
        return d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
                + " " + d.getYear();
    }

    /** The five cosmetic slots, each previewing what is worn or showing a dash when empty. */
    private void renderCosmetics(class_332 ctx, int mx, int my, int x0, int cw, int ty) {
        // Slots step by slotW + 5: for cw = 156, slotW is 27 and the row spans 5 × 27 + 4 × 5 =
        // 155.
        int slotW = Math.max(18, (cw - 4 * 5) / 5);
        boolean self = isSelf();
        String capeId = uuid == null ? "" : Cosmetics.capeFor(uuid, self);
        // A null or "-none-" cape becomes empty, so that slot counts as unfilled.
        if (capeId == null || "-none-".equals(capeId)) capeId = "";
        Wings.Worn wing = uuid == null ? null : Wings.resolve(Cosmetics.wingsFor(uuid));
        Trails.Trail trail = uuid == null ? null : Trails.byId(Cosmetics.trailFor(uuid, self));
        KillEffects.Effect kill = uuid == null ? null : KillEffects.byId(Cosmetics.killEffectFor(uuid, self));
        MaceEffects.Effect mace = uuid == null ? null : MaceEffects.byId(MaceEffects.effectFor(uuid, self));
        String[] names = {"Cape", "Wings", "Trail", "Kill", "Mace"};
        // filled depends only on these strings, and each is empty whenever its resolved object is
        // null, so the switch cases below can read wing, trail, kill and mace without null checks.
        String[] worn = {capeId,
                wing == null ? "" : wing.wing().label(),
                trail == null ? "" : trail.label(),
                kill == null ? "" : kill.label(),
                mace == null ? "" : mace.label()};
        for (int i = 0; i < 5; i++) {
            int x = x0 + i * (slotW + 4 + 1);
            boolean filled = !worn[i].isEmpty();
            boolean hov = mx >= x && mx <= x + slotW && my >= ty && my <= ty + 30;
            Glass.tile(ctx, x, ty, slotW, 30, 6,
                    filled ? Glass.CARD : Glass.WELL,
                    filled ? (hov ? 0x24FFFFFF : Theme.alpha(0x1F0A0C15, 190)) : Theme.alpha(0x1F0A0C15, 110),
                    hov ? 1.0f : 0.0f);
            if (!filled) {
                ctx.method_25300(field_22793, "-", x + slotW / 2, ty + 11, Theme.alpha(0xFF8A90A6, 120));
            } else switch (i) {
                case 0 -> {
                    // A question mark stands in when no texture is returned for the cape id.
                    class_2960 tex = CapeManager.texture(capeId);
                    if (tex != null)
                        ctx.method_25302(class_10799.field_56883, tex, x + 12, ty + 4,
                                1f, 1f, 12, 22, 10, 16, 64, 32);
                    else ctx.method_25300(field_22793, "?", x + slotW / 2, ty + 11, 0xFF8A90A6);
                }
                // The effect itself, not the word for it.
                case 1 -> wings(ctx, x, slotW, ty, wing);
                case 2 -> {  // a swoosh in the trail's own colour
                    swoosh(ctx, x, ty, trail.argb());
                }
                case 3 -> scatter(ctx, x, slotW, ty, kill.id(), kill.argb());
                default -> scatter(ctx, x, slotW, ty, mace.id(), mace.argb());
            }
            ctx.method_25300(field_22793, names[i], x + slotW / 2, ty + 30 + 4,
                    filled ? 0xFF9AA0B4 : Theme.alpha(0xFF8A90A6, 140));
            // Anchored at the slot's top centre with zero height, so when it cannot fit above it
            // lands 4 pixels under the slot's top edge.
            if (hov) tip(names[i] + ": " + (filled ? worn[i] : "none"), x + slotW / 2, ty);
        }
    }

    /** A short curved stroke in the trail's colour, fading in along its length. */
    private void swoosh(class_332 ctx, int x, int ty, int argb) {
        // The colour's own alpha scales the fade: segment i gets alphaBase × frac², so with
        // alphaBase 255 the segment at frac ≈ 0.48 gets about 58 and the last gets 255.
        int rgb = argb & 0xFFFFFF;
        int alphaBase = argb >>> 24 & 0xFF;
        int cy = ty + 15;
        // Draws 22 two-pixel columns spread over 24 pixels, so they overlap slightly; the
        // half-height grows from 1 to 4, and a sine over 1.4 half-turns bends the stroke by up to
        // 5 pixels.
        for (int i = 0; i < 22; i++) {
            float frac = i / 21.0f;
            int sx = x + 6 + Math.round(frac * 24.0f);
            int half = Math.max(1, Math.round(frac * 3.5f));
            int offset = (int) (Math.sin(frac * Math.PI * 1.4) * 5.0);
            int alpha = Math.round(alphaBase * frac * frac);
            ctx.method_25294(sx, cy + offset - half, sx + 2, cy + offset + half, alpha << 24 | rgb);
        }
    }

    /** The effect's own particle preview, so the slot shows what it does
     *  rather than what it is called. */
    private void scatter(class_332 ctx, int x, int slotW, int ty, String id, int argb) {
        int cx = x + slotW / 2;
        int cy = ty + 15;
        // Loops, holding the last frame for a short pause between cycles.
        float life = KillEffectRenderer.previewLife(id, argb);
        float period = life + 0.6f; // pause between loops
        // Example: a life of 1.2 s gives a 1.8 s period; 1500 ms into the cycle gives time =
        // min(1.2, 1.5) = 1.2, which holds the final frame until the cycle wraps.
        float time = Math.min(life, (System.currentTimeMillis() % (long) (period * 1000f)) / 1000f);
        // Each point is scaled by 15 horizontally and 13 vertically, with y negated so that
        // positive values point upward; every point becomes a 2×2 fill, and the size argument is
        // not used.
        KillEffectRenderer.preview(id, argb, time,
                (sx, sy, size, color) -> ctx.method_25294(
                        cx + Math.round(sx * 15f), cy - Math.round(sy * 13f),
                        cx + Math.round(sx * 15f) + 2, cy - Math.round(sy * 13f) + 2, color));
    }

    /** An animated preview of the worn wings. */
    private void wings(class_332 ctx, int x, int slotW, int ty, Wings.Worn wing) {
        int cx = x + slotW / 2;
        int cy = ty + 15;
        float now = System.currentTimeMillis() / 1000f;
        // Uses the same point mapping as scatter but 17 pixels per unit horizontally, so wings
        // spread wider in the slot.
        WingRenderer.preview(wing, now,
                (sx, sy, size, argb) -> ctx.method_25294(
                        cx + Math.round(sx * 17f), cy - Math.round(sy * 13f),
                        cx + Math.round(sx * 17f) + 2, cy - Math.round(sy * 13f) + 2, argb));
    }

    // ── Playtime badge ──────────────────────────────────────────────────────

    /** A playtime pill with a status dot: green for an Aurora user, red when
     *  only playtime is known. Returns the badge's right edge. */
    private int renderPlaytime(class_332 ctx, int x, int y) {
        boolean self = isSelf();
        long secs = Cosmetics.playtimeFor(uuid);
        boolean online = uuid != null && Cosmetics.isAuroraUser(uuid, self);
        boolean known = uuid != null && (secs > 0 || online);
        String label = known ? playLabel(secs) : "Not on Aurora";
        int h = 14, dot = 6, padL = 6, gap = 5, padR = 8;
        int w = padL + dot + gap + field_22793.method_1727(label) + padR;
        Round.rect(ctx, x, y, w, h, h / 2, Theme.alpha(0x1F0A0C15, 205));
        int dc = !known ? Theme.alpha(0xFF8A90A6, 150)
                : (online ? 0xFF4BE07A : 0xFFE05C5C);
        Round.circle(ctx, x + padL + dot / 2, y + h / 2, dot, dc);
        ctx.method_51433(field_22793, label, x + padL + dot + gap, y + (h - 8) / 2,
                known ? 0xFF9AA0B4 : 0xFF8A90A6, false);
        return x + w;
    }

    private static String playLabel(long secs) {
        // Examples: 93784 s gives h = 26 and m = 3, shown as "1d 2h"; 5400 s gives "1h 30m"; 30 s
        // gives m = 0, raised to "1m".
        long h = secs / 3600, m = (secs % 3600) / 60;
        if (h >= 24) return (h / 24) + "d " + (h % 24) + "h";
        if (h > 0) return h + "h " + m + "m";
        return Math.max(1, m) + "m";
    }

    /** Every tier mode in a four-column grid that scrolls when it overflows. */
    private void renderTiers(class_332 ctx, int mx, int my, int x0, int colW, int y, int bottom) {
        ctx.method_51433(field_22793, "TIERS", x0, y, 0xFF9AA0B4, false);
        // The source beside the heading; clicking it cycles to the next one.
        TierTaggerModule tt = TierTaggerModule.get();
        // Without the module the pill shows a fixed host name, and a click on it is consumed
        // without any effect.
        String src = tt == null ? "mctiers.com" : tt.source().host;
        int srcW = field_22793.method_1727(src) + 12;
        // Right-aligned to the column, and 3 pixels higher so the 14-tall pill sits around the
        // heading text.
        int srcX = x0 + colW - srcW, srcY = y - 3;
        boolean srcHover = mx >= srcX && mx <= srcX + srcW && my >= srcY && my <= srcY + 14;
        Glass.tile(ctx, srcX, srcY, srcW, 14, 4, Glass.WELL,
                srcHover ? 0x24FFFFFF : 0x1F0A0C15);
        ctx.method_51433(field_22793, src, srcX + 6, y, srcHover ? 0xFFEDEFF7 : 0xFF8A90A6, false);
        sourceRect = new Rect(srcX, srcY, srcW, 14);

        Tiers.Mode[] modes = Tiers.modes();
        int gap = 8, cols = 4;
        // Four equal columns with three 8-pixel gaps between them.
        int tw = (colW - gap * (cols - 1)) / cols;
        int gridTop = y + 14;
        int th = TIER_H;

        // A new tier source starts back at the top.
        int epoch = TierTaggerModule.sourceEpoch();
        // Compared on every frame, so a source change made elsewhere also sends the grid back to
        // the top.
        if (epoch != lastSourceEpoch) {
            lastSourceEpoch = epoch;
            tierScrollTarget = 0;
            tierScroll = 0;
        }

        // Stretch the rows to fill the view, within bounds.
        int rows = (modes.length + cols - 1) / cols;
        int viewH = bottom - gridTop;
        // Example: viewH = 200 with 3 rows gives (200 − 2 − 16) / 3 = 60, raised to 62; contentH
        // is then 3 × 62 + 16 = 202 and tierMaxScroll is 2.
        th = Math.max(TIER_H, Math.min(96, (viewH - 2 - Math.max(0, rows - 1) * gap) / Math.max(1, rows)));

        int contentH = rows * th + Math.max(0, rows - 1) * gap;
        tierMaxScroll = Math.max(0, contentH - viewH);
        // The target is re-clamped each frame, because the layout, and with it the maximum scroll,
        // can shrink between frames.
        tierScrollTarget = Math.max(0, Math.min(tierScrollTarget, tierMaxScroll));
        // Moves 35% of the remaining distance per frame and snaps once within half a pixel, so the
        // scroll settles instead of creeping forever.
        tierScroll += (tierScrollTarget - tierScroll) * 0.35f;
        if (Math.abs(tierScrollTarget - tierScroll) < 0.5f) tierScroll = tierScrollTarget;
        tierViewport = new Rect(x0, gridTop, colW, viewH);
        Round.clipRows(ctx, x0, gridTop, x0 + colW, gridTop + viewH);

        for (int i = 0; i < modes.length; i++) {
            Tiers.Mode mode = modes[i];
            int gx = i % cols, gy = i / cols;
            int x = x0 + gx * (tw + gap);
            int ty = gridTop + gy * (th + gap) - Math.round(tierScroll);
            // Tiles lying wholly outside the viewport are skipped; partly visible ones are drawn
            // and clipped.
            if (ty > gridTop + viewH || ty + th < gridTop) continue;
            // The extra viewport test stops a tile's clipped-off part from showing a hover or
            // tooltip.
            boolean hov = mx >= x && mx <= x + tw && my >= ty && my <= ty + th
                    && my >= gridTop && my <= gridTop + viewH;
            Glass.tile(ctx, x, ty, tw, th, 6, Glass.CARD, hov ? 0x24FFFFFF : 0x14FFFFFF,
                    hov ? 1.0f : 0.0f);

            // Centres the fixed-height content when rows are stretched beyond TIER_H.
            int iy = ty + 8 + (th - TIER_H) / 2;
            class_2960 icon = Tiers.iconFor(mode.slug());
            if (icon == null) icon = Tiers.fallbackIcon(mode.slug());
            if (icon != null) {
                int is = 22;
                int ix = x + (tw - is) / 2;
                ctx.method_25293(class_10799.field_56883, icon, ix, iy, 0f, 0f, is, is, 32, 32, 32, 32, -1);
            }

            String t = uuid == null ? "" : Tiers.tierFor(uuid, mode.slug());
            String label; int col;
            // Null or empty shows a dash, and an ellipsis passes through in grey; anything else is
            // coloured by NameplatesModule.tierColorOf, with alpha forced to opaque.
            if (t == null || t.isEmpty()) { label = "\u2014"; col = 0xFF8A90A6; }
            else if (t.equals("\u2026")) { label = "\u2026"; col = 0xFF8A90A6; }
            else { label = t; col = 0xFF000000 | NameplatesModule.tierColorOf(t); }
            ctx.method_25300(field_22793, label, x + tw / 2, iy + 30, col);

            String title = mode.label();
            ctx.method_25300(field_22793, trim(title, tw - 4), x + tw / 2, iy + 42, 0xFF8A90A6);

            if (hov) {
                // A negative value means there is no TR, and then the tooltip shows just the
                // title.
                int tr = uuid == null ? -1 : Tiers.trFor(uuid, mode.slug());
                tip(tr >= 0 ? title + "  TR " + tr : title, x + tw / 2, ty, th);
            }
        }
        ctx.method_44380();
    }

    // ── Badges ──────────────────────────────────────────────────────────────

    /**
     * The player's badges as chips, wrapped into rows until {@code bottom}.
     * On one's own profile hidden badges show too, and clicking a chip toggles
     * it. Returns the y below the chips.
     *
     * <p>A {@code null} list means they are still loading; an ellipsis stands
     * in for them meanwhile.
     */
    private int renderBadges(class_332 ctx, int mx, int my, int x0, int colW, int y, int bottom) {
        // With no uuid an empty list is used, so the loading ellipsis appears only when Badges.of
        // returns null.
        List<Badges.Badge> all = uuid == null ? List.of() : Badges.of(uuid);
        if (all == null) {
            ctx.method_51433(field_22793, "\u2026", x0, y, 0xFF8A90A6, false);
            return y + 14;
        }
        boolean self = isSelf();
        List<Badges.Badge> shown = new ArrayList<>(all.size());
        // Hidden badges are left out unless this is one's own profile.
        for (Badges.Badge b : all) if (self || !b.hidden()) shown.add(b);
        // Cleared on every pass that gets past loading, so hit areas match the chips drawn this
        // frame; chips cut off by bottom are never added.
        badgeHits.clear();
        if (shown.isEmpty()) return y;

        int gap = 4, h = 14, pad = 6;
        int cx = x0, cy = y;
        for (Badges.Badge b : shown) {
            int w = field_22793.method_1727(b.label()) + pad * 2;
            // A row wraps only when it already holds a chip, so a chip wider than the column still
            // gets a row of its own instead of looping.
            if (cx > x0 && cx + w > x0 + colW) { cx = x0; cy += h + gap; }
            // Stops at the first chip that would cross bottom, and the rest are not drawn.
            if (cy + h > bottom) break;
            boolean hov = mx >= cx && mx <= cx + w && my >= cy && my <= cy + h;
            BadgeChip.draw(ctx, field_22793, cx, cy, w, h, b.id(), b.label(), "", b.hidden(),
                    hov ? 1.0f : 0.0f, false);
            String why = Badges.blurb(b.id());
            if (self) {
                badgeHits.add(new Object[]{new Rect(cx, cy, w, h), b});
                // On one's own profile the tooltip describes the click action: how to show a
                // hidden badge, or how to hide one, with its blurb when one exists.
                why = b.hidden() ? "Hidden. Click to show it again."
                        : why.isEmpty() ? "Click to hide this" : why + "  Click to hide.";
            }
            if (hov && !why.isEmpty()) tip(why, cx + w / 2, cy, h);
            cx += w + gap;
        }
        // Returns 8 below the last row drawn.
        return cy + h + 8;
    }

    // ── Message / relationship ─────────────────────────────────────────────

    // Clickable badge areas on one's own profile, each a {Rect, Badge} pair.
    private final List<Object[]> badgeHits = new ArrayList<>();
    /**
     * Set to NOWHERE on one's own profile, so clicks there fall through to later checks.
     */
    private Rect messageRect = NOWHERE;
    private Rect relationRect = NOWHERE;

    /**
     * Message and friend-relation buttons for another player. Returns the y
     * below them, or {@code y} unchanged on one's own profile.
     */
    private int renderActions(class_332 ctx, int mx, int my, int x, int cw, int y) {
        if (isSelf() || uuid == null) {
            messageRect = relationRect = NOWHERE;
            return y;
        }
        Social.Friend known = null;
        // Linear scan of Social.friends(); the first match decides the button's label.
        for (Social.Friend f : Social.friends()) if (f.uuid().equals(uuid)) { known = f; break; }

        // Pending is a request already sent; there is nothing to click on it.
        String relation = known == null ? "Add"
                : known.accepted() ? "Remove"
                : known.incoming() ? "Accept" : "Pending";
        // A pending request shows in grey and gets no hover highlight.
        boolean canAct = !"Pending".equals(relation);

        // Example: cw = 156 gives half = 74, so the message button covers x to x + 74 and the
        // relation button the remaining 74 from x + 82.
        int h = 18, gap = 8, half = (cw - gap) / 2;
        messageRect = new Rect(x, y, half, h);
        relationRect = new Rect(x + half + gap, y, cw - half - gap, h);

        boolean mHov = messageRect.has(mx, my);
        Glass.tile(ctx, x, y, half, h, 6, Glass.CARD, mHov ? 0x24FFFFFF : 0x14FFFFFF, mHov ? 1.0f : 0.0f);
        ctx.method_25300(field_22793, "Message", x + half / 2, y + 5, mHov ? 0xFFEDEFF7 : 0xFF9AA0B4);

        boolean rHov = canAct && relationRect.has(mx, my);
        int rx = relationRect.x();
        int rw = relationRect.w();
        Glass.tile(ctx, rx, y, rw, h, 6, Glass.CARD, rHov ? 0x24FFFFFF : 0x14FFFFFF, rHov ? 1.0f : 0.0f);
        ctx.method_25300(field_22793, relation, rx + rw / 2, y + 5,
                !canAct ? 0xFF8A90A6 : rHov ? 0xFFEDEFF7 : 0xFF9AA0B4);

        return y + h + 12;
    }

    // ── Mutual friends ───────────────────────────────────────────────────────

    /** Friends shared with this player, listed until the space runs out,
     *  then "and more". */
    private void renderMutual(class_332 ctx, int x, int cw, int y, int bottom) {
        if (isSelf() || uuid == null) return;
        List<String> names = Social.mutual(uuid);
        if (names == null) return; // still fetching: an absent line, not one that says so
        // The header counts every mutual friend, even those later cut off by "and more".
        ctx.method_51433(field_22793, names.isEmpty() ? "NO MUTUALS" : "MUTUAL FRIENDS  " + names.size(),
                x, y, 0xFF8A90A6, false);
        int ry = y + 12;
        for (String n : names) {
            // When the next 10-pixel row would cross bottom, "and more" takes its place and the
            // rest are dropped.
            if (ry + 10 > bottom) {
                ctx.method_51433(field_22793, "and more", x, ry, Theme.alpha(0xFF8A90A6, 150), false);
                return;
            }
            ctx.method_51433(field_22793, trim(n, cw), x, ry, 0xFF9AA0B4, false);
            ry += 10;
        }
    }

    // ── Name history ─────────────────────────────────────────────────────────

    /** The name-history panel, below the tiers. */
    private void renderHistory(class_332 ctx, int lx, int lw, int y, int lh) {
        ctx.method_51433(field_22793, "NAME HISTORY", lx, y, 0xFF9AA0B4, false);
        String src = NameHistory.sourceFor(uuid);
        if (!src.isEmpty())
            ctx.method_51433(field_22793, src, lx + lw - field_22793.method_1727(src), y, 0xFF8A90A6, false);
        int ly = y + 14;
        // Set before the loading checks, so the wheel still targets this area while it shows a
        // message.
        historyViewport = new Rect(lx, ly, lw, lh);
        Glass.tile(ctx, lx, ly, lw, lh, RAD, Glass.WELL, Theme.alpha(0x1F0A0C15, 110));

        List<NameHistory.Entry> hist =
                uuid == null ? List.of() : NameHistory.get(uuid);
        if (hist == null) {
            ctx.method_51433(field_22793, "Loading\u2026", lx + 10, ly + 10, 0xFF8A90A6, false);
            // A zero maximum means the next clamp pins scrollTarget back to 0.
            maxScroll = 0;
            return;
        }
        if (hist.isEmpty()) {
            ctx.method_51433(field_22793, "No recorded name changes", lx + 10, ly + 8, 0xFF8A90A6, false);
            ctx.method_51433(field_22793, trim("Renames after 2022 aren't published.", lw - 20),
                    lx + 10, ly + 22, Theme.alpha(0xFF8A90A6, 150), false);
            maxScroll = 0;
            return;
        }

        // One row per name with its date beside it; the current name is
        // labelled "current", and one without a change date "original".
        int rowH = 18;
        int contentH = hist.size() * rowH;
        // The 12 matches the 6-pixel clip insets at the top and bottom: 6 entries × 18 = 108
        // against lh = 84 give a maximum scroll of 36.
        maxScroll = Math.max(0, contentH - (lh - 12));
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        Round.clipRows(ctx, lx, ly + 6, lx + lw, ly + lh - 6);
        int ry = ly + 6 - (int) scroll;
        for (NameHistory.Entry e : hist) {
            // Any row overlapping the panel is drawn, and the clip trims whatever lies past its
            // insets.
            if (ry + rowH >= ly && ry <= ly + lh) {
                String when = e.current() ? "current"
                        : e.changedAt() == null ? "original" : shortDate(e.changedAt());
                int whenW = field_22793.method_1727(when);
                // Leaves room for the date text and a 24-pixel margin so the name never runs into
                // it.
                ctx.method_51433(field_22793, trim(e.name(), lw - 24 - whenW), lx + 10, ry + 5,
                        e.current() ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
                ctx.method_51433(field_22793, when, lx + lw - 10 - whenW, ry + 5, 0xFF8A90A6, false);
            }
            ry += rowH;
        }
        ctx.method_44380();
    }

    /** ISO timestamp to "14 Mar 2023"; on a parse failure, its first ten characters. */
    private static String shortDate(String iso) {
        try {
            // Reads only the first ten characters, split on hyphens; a month field of 07 parses to
            // 7 and picks months[6], and parsing the day drops its leading zero.
            String d = iso.substring(0, 10);
            String[] p = d.split("-");
            String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            int m = Integer.parseInt(p[1]);
            return Integer.parseInt(p[2]) + " " + months[m - 1] + " " + p[0];
        } catch (Exception e) {
            // Any failure lands here, such as short input, non-numeric parts or a month outside
            // 1..12; a string of ten characters or fewer is returned whole.
            return iso.length() > 10 ? iso.substring(0, 10) : iso;
        }
    }

    private void tip(String text, int x, int y) {
        // A height of 0 means a tip that has to go below is placed 4 pixels under y itself.
        tip(text, x, y, 0);
    }

    // Queues a tooltip anchored at (x, y); h is the anchor's height, used
    // when the tip has to go below it.
    private void tip(String text, int x, int y, int h) {
        // Each call overwrites the previous one, so within a frame the last hovered item wins.
        tip = text;
        tipX = x;
        tipY = y;
        tipH = h;
    }

    private void renderTip(class_332 ctx) {
        if (tip == null) return;
        // Above the anchor if it fits inside the window, otherwise below it.
        int tw = field_22793.method_1727(tip) + 12, th = 16;
        // Centred on tipX and clamped 4 pixels inside the window; the max is applied last, so a
        // tip too wide for the window is pinned to the left edge.
        int x = Math.max(winX + 4, Math.min(tipX - tw / 2, winX + W - tw - 4));
        int above = tipY - th - 4;
        int y = above >= winY + 4 ? above : tipY + tipH + 4;
        Round.rect(ctx, x, y, tw, th, 6, 0xFF0A0C15);
        Glass.tile(ctx, x, y, tw, th, 6, Glass.POPOVER, 0xF00A0C15);
        Round.framed(ctx, x, y, tw, th, 6, 0x00000000, 0x24FFFFFF);
        ctx.method_51433(field_22793, tip, x + 6, y + (th - 8) / 2, 0xFFEDEFF7, false);
    }

    /** Whose profile this is; null without a session. CosmeticsSync fetches their stats. */
    public UUID uuid() { return uuid; }

    private boolean isSelf() {
        class_310 mc = class_310.method_1551();
        // Evaluated on each call rather than cached, so a switch made by show() takes effect at
        // once; it is false without a session or a uuid.
        return mc.method_1548() != null && uuid != null && uuid.equals(mc.method_1548().method_44717());
    }

    /** Their live entity, if they are in the loaded world. */
    private class_1309 liveEntity() {
        class_310 mc = class_310.method_1551();
        if (uuid == null || mc.field_1687 == null) return null;
        // Looked up only in the currently loaded world; null when no world is loaded.
        return mc.field_1687.method_18470(uuid);
    }

    private class_8685 skinTexture() {
        return SkinFetcher.skinFor(uuid);
    }

    private String trim(String s, int max) {
        // Builds the longest prefix that still fits with an ellipsis appended, measuring again for
        // each character; when nothing fits, the result is the ellipsis alone.
        if (field_22793.method_1727(s) <= max) return s;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (field_22793.method_1727(sb.toString() + c + "\u2026") > max) break;
            sb.append(c);
        }
        return sb + "\u2026";
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Converted to scaled space, because all stored rects were laid out there by the last
        // render.
        double mx = toVirtual(click.comp_4798()), my = toVirtual(click.comp_4799());
        // Checks run in a fixed order and the first hit returns, so later checks never see a click
        // that was already handled.
        if (backRect.has(mx, my)) { method_25419(); return true; }
        if (sourceRect.has(mx, my)) {
            TierTaggerModule tt = TierTaggerModule.get();
            if (tt != null) {
                tt.cycleSource();
                // Saves the configuration after the source changes; the next frame's epoch check
                // resets the tier scroll.
                ConfigManager.save();
            }
            return true;
        }
        // On one's own profile, clicking a badge toggles whether it is hidden.
        if (isSelf()) {
            for (Object[] hit : badgeHits)
                if (((Rect) hit[0]).has(mx, my)) {
                    Badges.Badge b = (Badges.Badge) hit[1];
                    // Flips the hidden flag captured when the chip was drawn.
                    Badges.setHidden(b.id(), !b.hidden());
                    return true;
                }
        }
        // Focusing clears any earlier error or progress text.
        if (searchRect.has(mx, my)) { searching = true; searchError = null; return true; }
        if (uuid != null && !isSelf()) {
            if (messageRect.has(mx, my)) {
                // Opens the message screen with this one as its parent, so that closing it returns
                // here.
                class_310.method_1551().method_1507(new SocialScreen(this, uuid));
                return true;
            }
            if (relationRect.has(mx, my)) {
                // The friend list is scanned again at click time rather than reusing the label
                // drawn last frame.
                Social.Friend known = null;
                for (Social.Friend f : Social.friends())
                    if (f.uuid().equals(uuid)) { known = f; break; }
                String id = uuid.toString();
                // The relation changed, so the cached mutual friends are stale.
                Runnable after = () -> Social.forgetMutual(uuid);
                // For a pending outgoing request none of the three branches runs, but the click is
                // still consumed.
                if (known == null) Social.request(id, after);
                else if (known.accepted()) Social.remove(id, after);
                else if (known.incoming()) Social.accept(id, after);
                return true;
            }
        }
        // Any click not handled above takes focus away from the search field before the superclass
        // sees it.
        searching = false;
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        // The tier grid is checked first; each notch moves 18 pixels, and the event is reported as
        // handled even outside both areas.
        double vx = toVirtual(mx), vy = toVirtual(my);
        if (tierViewport.has(vx, vy)) {
            tierScrollTarget = Math.max(0, Math.min(tierMaxScroll, tierScrollTarget - (float) vert * 18));
            return true;
        }
        if (historyViewport.has(vx, vy))
            scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vert * 18));
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (searching && input.method_74227()) {
            // Capped at 16 characters; further input is swallowed rather than passed on.
            if (query.length() < 16) query = query + input.method_74226();
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (searching) {
            // Pasting goes through Clip.paste with the same 16-character cap used for typing.
            if (Clip.isPaste(input.comp_4795(), input.comp_4797())) { query = Clip.paste(query, 16); return true; }
            if (Clip.isCopy(input.comp_4795(), input.comp_4797())) { Clip.copy(query); return true; }
            switch (input.comp_4795()) {
                case 256 -> { searching = false; return true; } // esc
                case 257, 335 -> { lookup(); return true; } // enter
                // Removes the last character; on an empty query the key is still consumed.
                case 259 -> { if (!query.isEmpty()) query = query.substring(0, query.length() - 1); return true; }
                default -> {}
            }
        }
        // Escape closes the screen only when the field is not focused; while searching, the switch
        // above handles it by just dropping focus.
        if (input.comp_4795() == 256) { method_25419(); return true; }
        return super.method_25404(input);
    }

    /** Resolves the query to a player and shows their profile. */
    private void lookup() {
        String q = query.trim();
        if (q.isEmpty()) return;
        searchError = null;
        class_310 mc = class_310.method_1551();
        // Online players answer without a round trip.
        if (mc.method_1562() != null) for (class_640 e : mc.method_1562().method_2880()) {
            // Case-insensitive match; the profile shows the name as the connection spells it.
            if (e.method_2966().name().equalsIgnoreCase(q)) {
                show(e.method_2966().id(), e.method_2966().name());
                return;
            }
        }
        searchError = "Looking up\u2026";
        // Pre-increment records this lookup's number; a later lookup or a call to show() bumps
        // lookupSeq, so an older answer is ignored.
        int seq = ++lookupSeq;
        // The callback hands its work to mc.execute, so the fields are updated from that executor
        // rather than directly from the callback.
        NameHistory.resolveAsync(q, (id, resolved) -> mc.execute(() -> {
            if (seq != lookupSeq) return;
            // A null id means the name did not resolve; the message repeats the trimmed query.
            if (id == null) { searchError = "No player called " + q; return; }
            show(id, resolved);
        }));
    }

    private void show(UUID id, String resolved) {
        // Bumping the counter drops any lookup still in flight; both scrolls reset so the new
        // profile starts at the top.
        lookupSeq++;
        uuid = id;
        name = resolved;
        query = "";
        searching = false;
        searchError = null;
        scrollTarget = 0;
        scroll = 0;
        tierScrollTarget = 0;
        tierScroll = 0;
    }

    @Override
    public void method_25419() {
        // Returns to the parent; nothing happens while field_22787 is null.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

}

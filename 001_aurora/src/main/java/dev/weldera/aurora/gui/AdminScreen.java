/*
 * Draws an unlockable admin panel in HUD space: a column of controls on the right, and on the left
 * either player totals with an activity graph or, while a search is typed, matching players.
 * Opening a player, pushing a release or reading crash reports puts an overlay over the panel,
 * chosen by the modal field; every overlay except the push and crash ones is drawn only while a
 * player is selected. Each draw pass records where it put its controls, in the rectangle fields
 * and the resultHits, rangeHits, grantHits and modalHits lists, and the click handler tests the
 * converted mouse position against what the last pass recorded. Player, activity, grant, detail
 * and crash data come from static CosmeticsSync fetches and are read back while drawing. Typed
 * keys go to the password while locked, to the push fields while that overlay is open, and to the
 * search otherwise.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.social.Badges;
import dev.weldera.aurora.util.SkinFetcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Admin panel: an overview of players, a search, per-player actions, release pushes and crash
 * reports.
 */
public final class AdminScreen extends class_437 implements GlassScreen {
	/**
	 * Passes the current window size and corner radius to GlassScreen.centred; W and H are
	 * reassigned from Theme on each draw, so the result follows the size last drawn.
	 */
	@Override public int[] glassGround() {
		return GlassScreen.centred(W, H, RAD);
	}

	/** The window size, refreshed from the theme every frame. */
	private int W = Theme.winW();
	private int H = Theme.winH();
	private static final int RAD = 12;
	private static final int RIGHT_W = 196;
	private static final int COL_GAP = 12;
	private static final int PAD = 16;
	private static final int BTN_H = 24;
	private static final int FIELD_H = 26;
	private static final int RESULT_H = 24;
	private static final int REFRESH_TICKS = 60;   // ticks between refetches
	/**
	 * Most search results listed at once; search() cuts its sorted list to this many.
	 */
	private static final int MAX_RESULTS = 5;

	/**
	 * Widgets are recorded while drawing and hit-tested on click, in the HUD space the window
	 * is drawn in.
	 */
	private record Rect(int x, int y, int w, int h) {
		/**
		 * Inclusive on all four edges, so a point exactly on the right or bottom border still
		 * counts as inside.
		 */
		boolean has(double mx, double my) {
			return mx >= x && mx <= x + w && my >= y && my <= y + h;
		}
	}
	/**
	 * Starting value for every control rectangle, so the click handler never meets null before the
	 * first draw has placed the controls.
	 */
	private static final Rect NOWHERE = new Rect(0, 0, 0, 0);
	/**
	 * The screen handed back to on Back, Lock session, Escape and close.
	 */
	private final class_437 parent;
	private int winX;
	private int winY;
	/**
	 * Zero until the first draw, which stamps it with System.nanoTime and passes it to
	 * Chrome.begin.
	 */
	private long openedAt;
	/**
	 * Counts tick calls; the refetch runs whenever it reaches a multiple of REFRESH_TICKS.
	 */
	private int ticks;

	/**
	 * Reassigned by each draw of the region they belong to; the click handler reads whatever the
	 * last draw left here.
	 */
	private Rect backRect = NOWHERE;
	private Rect lockRect = NOWHERE;
	private Rect promoteRect = NOWHERE;
	private Rect searchRect = NOWHERE;
	private Rect cosmeticRect = NOWHERE;
	private Rect crashRect = NOWHERE;
	/**
	 * Pairs of a Rect and the AdminPlayer it shows, filled by renderPlayer and emptied by
	 * renderOverview, so result rows only take clicks while they are drawn.
	 */
	private final List<Object[]> resultHits = new ArrayList<>();
	/**
	 * Pairs of a Rect and a grant id, filled by renderGrants; clicks only read them while the
	 * grants overlay is open.
	 */
	private final List<Object[]> grantHits = new ArrayList<>();
	/**
	 * At most 40 characters, since typing and pasting both stop there; any text here swaps the
	 * left region from the overview to the results.
	 */
	private String query = "";
	/**
	 * Starts true, so typing goes straight into the search without a click first.
	 */
	private boolean searchFocused = true;
	/** The selected player, or null. */
	private CosmeticsSync.AdminPlayer selected;

	/**
	 * PUSH and CRASHES stand on their own; PLAYER, ACCOUNTS, GRANTS and BADGES are drawn and take
	 * clicks only while selected is set.
	 */
	private enum Modal { NONE, PLAYER, ACCOUNTS, GRANTS, BADGES, PUSH, CRASHES }

	/** Which overlay is open over the panel. */
	private Modal modal = Modal.NONE;
	/**
	 * Pairs of a Rect and a String action id, rebuilt by whichever overlay draws and dispatched
	 * through modalAction.
	 */
	private final List<Object[]> modalHits = new ArrayList<>();
	// The spans the activity graph can show, in hours, each drawn as BUCKETS bars.
	private static final int[] RANGES = { 24, 168, 720, 8760 };
	/**
	 * Indexed in step with RANGES, as is RANGE_SPANS below.
	 */
	private static final String[] RANGE_LABELS = { "24h", "1w", "1M", "1y" };
	private static final String[] RANGE_SPANS = {
		"past day", "past week", "past month", "past year"
	};
	/**
	 * With 24 bars, the 24h range gives one bar per hour, 1w gives 168 / 24 = 7 hours per bar and
	 * 1M gives 720 / 24 = 30 hours per bar.
	 */
	private static final int BUCKETS = 24;

	/**
	 * Index into RANGES, RANGE_LABELS and RANGE_SPANS; starts at 0, the 24h range.
	 */
	private int rangeIndex;
	/**
	 * Pairs of a Rect and the Integer range index it selects.
	 */
	private final List<Object[]> rangeHits = new ArrayList<>();

	/**
	 * At most 32 characters; prefilled from CosmeticsSync.suggestNextVersion each time the push
	 * overlay opens.
	 */
	private String pushVersion = "";
	private String pushNotes = "";
	/** Longest release notes accepted. */
	private static final int NOTES_MAX = 2_000;
	/** Lines the notes box has scrolled past. */
	private float noteScroll;
	/** Bottom of the notes in lines, recomputed each frame. */
	private int noteMax;
	/** New notes follow themselves down; a scrolled-back reader is left where they were. */
	private boolean noteFollow = true;
	/** Which push-modal field is focused: 0 version, 1 notes. */
	private int pushField;

	/**
	 * The title is built from a fixed string; parent is only stored here and used when leaving.
	 */
	public AdminScreen(class_437 parent) {
		super(class_2561.method_43470("Aurora Admin"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// While the session is locked, calls unlockAdmin with an empty string first; either way it
		// then requests the player list and the activity for the current range.
		if (!Cosmetics.isAdmin()) CosmeticsSync.unlockAdmin("");
		CosmeticsSync.fetchAdminPlayers();
		CosmeticsSync.fetchActivity(RANGES[rangeIndex], BUCKETS);
	}

	@Override
	public void method_25393() {
		// Pre-increment, so the first refetch comes on the sixtieth tick rather than the first.
		if (++ticks % REFRESH_TICKS == 0) {
			CosmeticsSync.fetchAdminPlayers();
			CosmeticsSync.fetchActivity(RANGES[rangeIndex], BUCKETS);
		}
		// Keep the selected player current from the refreshed list.
		if (selected != null) {
			// Swaps in the fresh record with the same uuid so the profile shows refreshed values;
			// if the uuid has dropped out of the list the old record stays.
			for (var p : CosmeticsSync.adminPlayers()) {
				if (p.uuid().equals(selected.uuid())) { selected = p; break; }
			}
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	// Mouse coordinates from GUI space into the HUD space the panel is drawn in.
	private static double v(double gui) {
		// Used for both draw and click coordinates, so a widget recorded while drawing is tested
		// in the same space it was drawn in.
		return HudScale.toVirtual(gui);
	}

	@Override
	public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
		// The backdrop and mark use the full GUI size and run before HudScale.push, so they are
		// not scaled with the panel.
		Glass.backdrop(ctx, this.field_22789, this.field_22790);
		Glass.mark(ctx);
		// Draw and hit-test at the same scale, or a click lands nowhere near the button drawn.
		HudScale.push(ctx);
		W = Theme.winW();
		H = Theme.winH();
		// Truncated to int once per frame; every hover test below uses these values.
		int mx = (int) v(gmx);
		int my = (int) v(gmy);
		// Centres the window in HUD space; for a HUD width of 640 and W of 560, winX is (640 -
		// 560) / 2 = 40.
		winX = (HudScale.width() - W) / 2;
		winY = (HudScale.height() - H) / 2;

		// The first frame stamps openedAt; later frames keep it, so Chrome.begin sees one opening
		// time.
		if (openedAt == 0L) openedAt = System.nanoTime();
		boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

		Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

		// Back button.
		int bs = 22;
		// A 22 by 22 square, 16 across and 12 down from the window corner; its rectangle is what
		// the click handler tests for Back.
		backRect = new Rect(winX + 16, winY + 12, (int) bs, (int) bs);
		boolean bh = backRect.has(mx, my);
		Glass.tile(ctx, backRect.x(), backRect.y(), (int) bs, (int) bs, 7,
			Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
		ctx.method_25300(this.field_22793, "‹", backRect.x() + (int) bs / 2, backRect.y() + 7, -1183753);
		ctx.method_51433(this.field_22793, "Admin", winX + 16 + bs + 10, winY + 18, -1183753, false);

		Nav.render(ctx, this.field_22793, winX + W - 16, winY + 23, Nav.Dest.ADMIN, mx, my);
		// The result is kept for the click handler, which gives the header chips the first look at
		// every click.
		chips = HeaderChips.render(ctx, this.field_22793, winX, winY, W, Nav.leftEdge(), mx, my);

		int x = winX + PAD;
		int w = W - PAD * 2;
		// The 46 pixels leave room for the back button, title and navigation row.
		int y = winY + 46;   // clear of the header

		// While locked only the password prompt is drawn; Chrome.end and HudScale.pop must still
		// run before returning to pair with Chrome.begin and HudScale.push.
		if (!Cosmetics.isAdmin()) {
			renderUnlock(ctx, x, y, w, mx, my);
			Chrome.end(ctx, entering);
			HudScale.pop(ctx);
			return;
		}

		// One canvas, two regions: a results list (the bulk) and a fixed control strip.
		int rightX = winX + W - PAD - RIGHT_W;
		int leftW = rightX - COL_GAP - x;
		int bottom = winY + H - PAD;

		// The controls go first, so searchRect and the button rectangles are current before either
		// left-hand view draws.
		renderRight(ctx, rightX, y, RIGHT_W, bottom, mx, my);
		if (!query.isEmpty()) {
			renderPlayer(ctx, x, y, leftW, bottom, mx, my);
		} else {
			renderOverview(ctx, x, y, leftW, bottom, mx, my);
		}

		// Overlays draw over the panel; the player ones need a selected player. With none
		// open, their hit areas are dropped.
		if (modal == Modal.PUSH || modal == Modal.CRASHES
			|| (modal != Modal.NONE && selected != null)) {
			// Set while an overlay draws so tile() switches to plain surfaces, and cleared
			// afterwards so the panel's own tiles draw as glass again.
			overlay = true;
			switch (modal) {
				case PLAYER -> renderModal(ctx, mx, my);
				case ACCOUNTS -> renderAccounts(ctx, mx, my);
				case GRANTS -> renderGrantsModal(ctx, mx, my);
				case BADGES -> renderBadgesModal(ctx, mx, my);
				case PUSH -> {
					// The push and crash overlays get their dimming here; the player overlays dim
					// the window inside their own render methods.
					Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, 120));
					renderPush(ctx, mx, my);
				}
				case CRASHES -> {
					Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, 120));
					renderCrashes(ctx, mx, my);
				}
				default -> {}
			}
			overlay = false;
		} else {
			modalHits.clear();
		}
		Chrome.end(ctx, entering);
		HudScale.pop(ctx);
	}

	/**
	 * Built up by typed and pasted characters to at most 64, and emptied after Enter sends it to
	 * unlockAdmin.
	 */
	private String password = "";
	/** Drawing a modal over the panel, so its surfaces must not pretend to show it behind them. */
	private boolean overlay;

	/** The password prompt shown until the admin session is unlocked. */
	private void renderUnlock(class_332 ctx, int x, int y, int w, int mx, int my) {
		// The password box reuses searchRect, so the rectangle the click handler tests is the box
		// drawn here.
		label(ctx, "Locked", x, y);
		y += 14;

		searchRect = new Rect(x, y, w, (int) FIELD_H);
		field(ctx, searchRect, true);
		// Shows at most 24 stars whatever the length: a 30-character password shows 24 stars and
		// the caret.
		String shown = password.isEmpty() ? "Admin password"
			: "*".repeat(Math.min(password.length(), 24)) + "_";
		ctx.method_51433(this.field_22793, shown, x + 9, y + 9,
			password.isEmpty() ? -7696218 : -1183753, false);
		y += 34;
		// Whatever status CosmeticsSync last set for the unlock; the hint only shows while that is
		// empty.
		String msg = CosmeticsSync.adminStatus;
		ctx.method_51433(this.field_22793, msg.isEmpty() ? "Typed once per computer, then remembered." : msg, x, y,
			-7696218, false);
	}

	/** Shown while the search is empty: player totals and the activity graph. */
	private void renderOverview(class_332 ctx, int x, int y, int w, int bottom, int mx, int my) {
		// No results are drawn here, so their hit areas are dropped.
		resultHits.clear();
		Glass.tile(ctx, x, y, w, bottom - y, 12, Glass.CARD, 352321535, 0f);

		var players = CosmeticsSync.adminPlayers();
		// Epoch seconds, the unit lastSeen is compared in: 86,400 seconds is one day and 604,800
		// is seven.
		long now = System.currentTimeMillis() / 1000L;
		long online = players.stream().filter(CosmeticsSync.AdminPlayer::online).count();
		long today = players.stream().filter(p -> p.lastSeen() > now - 86_400L).count();
		long week = players.stream().filter(p -> p.lastSeen() > now - 604_800L).count();
		// Total playtime in seconds across every fetched account, formatted later by hours().
		long seconds = players.stream().mapToLong(p -> p.playtime()).sum();

		int px = x + 16;
		int pw = w - 32;
		int py = y + 14;
		label(ctx, "Overview", px, py);
		py += 18;

		// Two columns share each row: stat returns the next row's y, so only the right-hand call
		// moves py down, and each left-hand call discards its return.
		int col = pw / 2;
		stat(ctx, px, py, String.valueOf(online), "online now", -4745994);
		py = stat(ctx, px + col, py, String.valueOf(today), "seen today", -1183753);
		stat(ctx, px, py, String.valueOf(week), "this week", -1183753);
		py = stat(ctx, px + col, py, String.valueOf(players.size()), "accounts", -1183753);
		stat(ctx, px, py, hours(seconds), "playtime", -1183753);
		// The empty case is handled first so the average never divides by zero.
		py = stat(ctx, px + col, py, players.isEmpty() ? "0h" : hours(seconds / players.size()),
			"per account", -1183753);

		// The graph takes what is left of the card, from 10 below the last stat row to 12 above
		// the card's bottom.
		renderGraph(ctx, px, py + 10, pw, bottom - 12, mx, my);
	}

	/**
	 * Activity for the selected range as bars growing from the axis. The bars spring from their
	 * old heights as the data refreshes, rather than jumping.
	 */
	private void renderGraph(class_332 ctx, int x, int y, int w, int bottom, int mx, int my) {
		label(ctx, "Activity", x, y);

		// The range selector. Picking a range refetches the graph.
		rangeHits.clear();
		// Buttons are laid from the right edge leftwards, 34 wide with 4 between; the four of them
		// span x + w - 152 to x + w - 4.
		int bw = 34, bh = 14, rx = x + w;
		for (int i = RANGES.length - 1; i >= 0; i--) {
			rx -= bw + 4;
			Rect r = new Rect(rx, y - 3, bw, bh);
			boolean sel = i == rangeIndex;
			boolean hov = r.has(mx, my);
			// One animation key per range index, so each button fades its own highlight in and
			// out.
			float t = Anim.to("range#" + i, sel || hov ? 1f : 0f, 26f);
			Glass.tile(ctx, r.x(), r.y(), bw, bh, 4,
				sel ? Glass.CARD_ON : Glass.CARD, Theme.mix(352321535, 620756991, t), t);
			ctx.method_25300(this.field_22793, RANGE_LABELS[i], r.x() + bw / 2, r.y() + 3,
				sel ? -4745994 : -6643532);
			rangeHits.add(new Object[] { r, i });
		}

		y += 18;
		int[] data = CosmeticsSync.activity();
		// The graph height leaves 14 pixels under the bars for the footer text.
		int gh = bottom - y - 14;
		// With no data, or under 24 pixels of room, nothing below the range buttons is drawn,
		// footer included.
		if (data.length == 0 || gh < 24) return;

		// Starting the peak at 1 keeps the division below safe when every bucket is zero.
		int peak = 1;
		for (int v : data) peak = Math.max(peak, v);

		// After a range change the bars scale horizontally into place from the right edge.
		float zt = zoomAt == 0L ? 1f : Math.min(1f, (System.nanoTime() - zoomAt) / ZOOM_NANOS);
		boolean zooming = zt < 1f;
		if (zooming) {
			float e = Anim.outCubic(zt);
			// A narrower range starts 1.35 times wide and shrinks to full size; a wider one starts
			// at 0.72 and grows to it.
			float from = zoomDir > 0 ? 1.35f : 0.72f;   // starting scale
			// Halfway through the eased curve a narrowing zoom has s = 1.35 + (1 - 1.35) * 0.5 =
			// 1.175.
			float s = from + (1f - from) * e;
			float anchor = x + w;   // the right edge, which is the end of time for every range
			ctx.method_51448().pushMatrix();
			// Translating to the anchor, scaling only x, then translating back scales about the
			// right end of the axis, so that point stays still while the bars stretch.
			ctx.method_51448().translate(anchor, y + gh);
			ctx.method_51448().scale(s, 1f);
			ctx.method_51448().translate(-anchor, -(y + gh));
		}
		// The bars fade in while the zoom runs.
		int fade = zooming ? (int) (60 + 195 * Anim.outCubic(zt)) : 255;

		float gap = 2f;
		// Width shared out after the gaps: w of 288 with 24 bars gives (288 - 2 * 23) / 24 = 10.08
		// pixels per bar, never below 2.
		float barW = Math.max(2f, (w - gap * (data.length - 1)) / data.length);
		for (int i = 0; i < data.length; i++) {
			// Keyed by bar index, so bar i springs from whatever height it had on the last frame
			// toward its new fraction of the peak.
			float v = Anim.spring("act#" + i, (float) data[i] / peak, 120f, 1f);
			// At least one pixel, so an empty bucket still shows a sliver on the axis.
			int h = Math.max(1, Math.round(v * gh));
			int bx = Math.round(x + i * (barW + gap));
			int bwid = Math.max(1, Math.round(barW));
			// A faint full-height track behind each bar, faded along with the zoom.
			Round.rect(ctx, bx, y, bwid, gh, 1, Theme.alpha(-7696218, 14 * fade / 255));
			boolean last = i == data.length - 1;
			// The last bar, at the right-hand end of time, is drawn at a stronger alpha than the
			// rest.
			Round.rect(ctx, bx, y + gh - h, bwid, h, 1, Theme.alpha(-4745994, (last ? 215 : 95) * fade / 255));
		}
		// Pops only when the matching push above ran, which happens only while zooming.
		if (zooming) ctx.method_51448().popMatrix();

		ctx.method_51433(this.field_22793, RANGE_SPANS[rangeIndex], x, y + gh + 4, -7696218, false);
		// The peak is the largest bucket value, or 1 when every bucket is zero or below.
		String right = peak + " peak";
		ctx.method_51433(this.field_22793, right, x + w - this.field_22793.method_1727(right), y + gh + 4, -7696218, false);
	}

	/** Length of the zoom after a range change. */
	private static final float ZOOM_NANOS = 380_000_000f;
	/**
	 * Set to 1 when the new range is narrower and -1 when wider, by the click handler.
	 */
	private int zoomDir;
	/**
	 * System.nanoTime of the last range change; zero until the first one.
	 */
	private long zoomAt;

	/** The selected player's profile and actions, drawn over the panel. */
	private void renderModal(class_332 ctx, int mx, int my) {
		// Cleared first so only the buttons drawn this frame can be clicked.
		modalHits.clear();
		// Anim.reset on "modal#in" whenever the profile opens restarts this spring, so the dimming
		// and scale replay.
		float t = Anim.spring("modal#in", 1f, 190f, 0.78f);
		Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, (int) (120 * t)));

		int mw = 380, mh = 288;
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;
		// Scales up into place as it opens.
		ctx.method_51448().pushMatrix();
		// Grows from 0.94 to 1; the Math.min holds it at full size even if t passes 1.
		float s = 0.94f + 0.06f * Math.min(1f, t);
		ctx.method_51448().translate(x + mw / 2f, y + mh / 2f);
		ctx.method_51448().scale(s, s);
		ctx.method_51448().translate(-(x + mw / 2f), -(y + mh / 2f));
		sheet(ctx, x, y, mw, mh);

		// Null until the detail fetch started by openPlayer arrives; each use below falls back to
		// a placeholder or to the list record.
		var d = CosmeticsSync.detail();
		int px = x + 16;
		int py = y + 16;
		int face = 64;
		tile(ctx, px, py, face, face, 12, false, 0f);
		// Null for a uuid that fails to parse, in which case the face tile stays empty.
		var skin = skinFor(selected.uuid());
		if (skin != null) {
			class_7532.method_52722(ctx, skin, px + 4, py + 4, face - 8);
		}
		int ix = px + face + 14;
		ctx.method_51433(this.field_22793, name(selected), ix, py + 2, -1183753, false);
		dot(ctx, ix, py + 15, selected.online());
		String where = selected.online()
			? (selected.server().isEmpty() ? "singleplayer" : selected.server())
			: "last seen " + ago(selected.lastSeen());
		ctx.method_51433(this.field_22793, where, ix + 10, py + 13, -6643532, false);
		ctx.method_51433(this.field_22793, selected.uuid(), ix, py + 27, -7696218, false);

		// Build and playtime, beside the face.
		int ibx = ix, ibw = (x + mw - 16) - ix, ibh = 22;
		int iby = py + face - ibh;
		tile(ctx, ibx, iby, ibw, ibh, 6, false, 0f);
		String build = d == null ? "…" : buildLabel(d.build());
		int buildColor = d == null ? -7696218 : buildColor(d.build());
		ctx.method_51433(this.field_22793, build, ibx + 8, iby + 7, buildColor, false);
		// Detail playtime once loaded, otherwise the playtime from the list record.
		String pt = hours(d == null ? selected.playtime() : d.playtime()) + " played";
		ctx.method_51433(this.field_22793, pt, ibx + ibw - 8 - this.field_22793.method_1727(pt), iby + 7, -6643532, false);

		py += face + 14;
		label(ctx, "Wearing", px, py);
		py += 14;
		int gap = 8;
		// Four slots in the 380-wide sheet: (380 - 32 - 24) / 4 = 81 pixels each.
		int sw = (mw - 32 - gap * 3) / 4;
		int sh = 46;
		for (int i = 0; i < SLOTS.length; i++) {
			int sx = px + i * (sw + gap);
			tile(ctx, sx, py, sw, sh, 6, false, 0f);
			// Looked up by slot key in the detail's worn map; a missing or empty entry shows
			// "none".
			String worn = d == null ? null : d.worn().get(SLOTS[i]);
			ctx.method_51433(this.field_22793, SLOT_LABELS[i], sx + 6, py + 6, -7696218, false);
			if (worn != null && !worn.isEmpty()) {
				Round.rect(ctx, sx, py, sw, sh, 6, Theme.alpha(-4745994, 30));
				// At most two lines, each no wider than the slot less its 6-pixel margins.
				var lines = wrap(worn, sw - 12, 2);
				for (int l = 0; l < lines.size(); l++) {
					ctx.method_51433(this.field_22793, lines.get(l), sx + 6, py + 20 + l * 10, -1183753, false);
				}
			} else {
				ctx.method_51433(this.field_22793, "none", sx + 6, py + 20, -7696218, false);
			}
		}

		py += sh + 14;
		// Two buttons per row: (380 - 32 - 8) / 2 = 170 pixels each.
		int bw = (mw - 32 - gap) / 2;
		int bh = 24;
		// The id given here is what modalAction receives when this rectangle is clicked.
		modalButton(ctx, new Rect(px, py, bw, bh), "Refresh cosmetics", "refresh", mx, my, 0);
		modalButton(ctx, new Rect(px + bw + gap, py, bw, bh), "Grants", "grants", mx, my, 0);
		py += bh + gap;
		modalButton(ctx, new Rect(px, py, bw, bh), "View accounts", "accounts", mx, my, 0);
		modalButton(ctx, new Rect(px + bw + gap, py, bw, bh), "Badges", "badges", mx, my, 0);
		py += bh + gap;
		// The only profile button with an accent colour, which button() draws as a tint and a
		// tinted frame.
		modalButton(ctx, new Rect(px, py, bw, bh), "Close game", "quit", mx, my, -2069653);

		Rect close = new Rect(x + mw - 16 - 18, y + 14, 18, 18);
		boolean chov = close.has(mx, my);
		tile(ctx, close.x(), close.y(), 18, 18, 6, false, chov ? 1f : 0f);
		ctx.method_25300(this.field_22793, "✕", close.x() + 9, close.y() + 5, chov ? -1183753 : -7696218);
		// The close button's id is "close", which runs closeModal and clears the selection.
		modalHits.add(new Object[] { close, "close" });
		ctx.method_51448().popMatrix();
	}

	/** A card surface; over a modal it is drawn as a plain surface instead of panel glass. */
	private void tile(class_332 ctx, int x, int y, int w, int h, int r, boolean on, float hoverT) {
		// The same card call the panel uses, unless an overlay is being drawn.
		if (!overlay) {
			Glass.tile(ctx, x, y, w, h, r, on ? Glass.CARD_ON : Glass.CARD,
				Theme.mix(352321535, 620756991, hoverT), hoverT);
			return;
		}
		GlassFallback.surfaceInto(ctx, x, y, w, h, r, -535422164,
			on ? Theme.alpha(-4745994, 34) : 0, hoverT, 13, 24);
	}

	/** A modal sheet: a soft shadow ring, then the surface. */
	private void sheet(class_332 ctx, int x, int y, int w, int h) {
		// Three rings from outside in, with alphas 30, 52 and 74, so the shadow darkens toward the
		// sheet's edge.
		for (int i = 3; i >= 1; i--) {
			Round.rect(ctx, x - i, y - i, w + i * 2, h + i * 2, RAD + i, Theme.alpha(-16777216, 30 + (3 - i) * 22));
		}
		surface(ctx, x, y, w, h, RAD, -267644896, 620756991);
	}

	private void surface(class_332 ctx, int x, int y, int w, int h, int r, int base, int rim) {
		// Only the base colour and radius reach the surface; the accent is zero and the hover is
		// zero.
		GlassFallback.surfaceInto(ctx, x, y, w, h, r, base, 0,
			0f, 16, 30);
	}

	/**
	 * Keys into the detail's worn map, index for index with SLOT_LABELS.
	 */
	private static final String[] SLOTS = { "cape", "wings", "trail", "hat" };
	private static final String[] SLOT_LABELS = { "CAPE", "WINGS", "TRAIL", "HAT" };

	/**
	 * Any build string other than the three named ones reads as unknown.
	 */
	private static String buildLabel(String build) {
		return switch (build) {
			case "release" -> "On the release build";
			case "testing" -> "On the testing build";
			case "outdated" -> "Running an old build";
			default -> "Build unknown";
		};
	}

	/**
	 * Release and testing share one colour; outdated and unknown each get their own.
	 */
	private static int buildColor(String build) {
		return switch (build) {
			case "release", "testing" -> -9707382;
			case "outdated" -> -1525444;
			default -> -7696218;
		};
	}

	/**
	 * Draws the button and records it in modalHits under id, so the draw and the hit area cannot
	 * drift apart.
	 */
	private void modalButton(class_332 ctx, Rect r, String label, String id,
		int mx, int my, int accent) {
		button(ctx, r, label, mx, my, accent);
		modalHits.add(new Object[] { r, id });
	}

	/** Word-wrapped to the box, keeping blank lines between paragraphs. */
	private List<String> wrapNotes(String text, int width) {
		List<String> out = new ArrayList<>();
		if (text == null || text.isEmpty()) return out;
		for (String para : text.split("\n", -1)) {
			if (para.isEmpty()) { out.add(""); continue; }
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				String probe = line.isEmpty() ? word : line + " " + word;
				// A word is moved to a new line only when the current line already has something
				// on it, so a single word wider than the box stays on its own line unbroken.
				if (this.field_22793.method_1727(probe) > width && !line.isEmpty()) {
					out.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(probe);
				}
			}
			out.add(line.toString());
		}
		return out;
	}

	/** Cut into lines no wider than width, up to maxLines of them. */
	private List<String> wrap(String text, int width, int maxLines) {
		List<String> out = new ArrayList<>();
		String rest = text;
		while (!rest.isEmpty() && out.size() < maxLines) {
			// The font returns the longest prefix that fits; the loop carries on from just after
			// it.
			String line = this.field_22793.method_27523(rest, width);
			// An empty prefix would leave rest unchanged forever, so the loop stops there.
			if (line.isEmpty()) break;
			out.add(line);
			rest = rest.substring(line.length());
		}
		return out;
	}

	private static class_8685 skinFor(String uuid) {
		// Any exception, such as a uuid that does not parse, gives null and the face is left
		// blank.
		try {
			return SkinFetcher.skinFor(UUID.fromString(uuid));
		} catch (Exception e) {
			return null;
		}
	}

	/** One tally for the player overview. */
	private int stat(class_332 ctx, int x, int y, String value, String caption, int color) {
		// The caption sits 34 pixels right of the value; the return is the next row's y, 14 pixels
		// down.
		ctx.method_51433(this.field_22793, value, x, y, color, false);
		ctx.method_51433(this.field_22793, caption, x + 34, y, -7696218, false);
		return y + 14;
	}

	private static String hours(long seconds) {
		long h = seconds / 3600L;
		// Whole hours, rounded down, once there is at least one: 5,400 seconds gives "1h" and
		// 1,800 gives "30m".
		return h < 1 ? (seconds / 60L) + "m" : h + "h";
	}

	// ---- Right: the controls that work without opening anyone ----

	private void renderRight(class_332 ctx, int x, int y, int w, int bottom, int mx, int my) {
		searchRect = new Rect(x, y, w, (int) FIELD_H);
		field(ctx, searchRect, searchFocused);
		// The placeholder shows only when the query is empty and unfocused; a focused field gets a
		// trailing underscore as its caret.
		String shown = query.isEmpty() && !searchFocused ? "Search a name or uuid"
			: query + (searchFocused ? "_" : "");
		ctx.method_51433(this.field_22793, shown, x + 9, y + 9,
			query.isEmpty() && !searchFocused ? -7696218 : -1183753, false);
		y += 38;

		label(ctx, "Controls", x, y);
		y += 16;

		promoteRect = new Rect(x, y, w, (int) BTN_H);
		// Opens the push overlay rather than pushing; the accent colour marks it apart from the
		// other controls.
		button(ctx, promoteRect, "Push build to everyone", mx, my, -4745994);
		// Each control takes 30 pixels: the 24-pixel button and a 6-pixel gap.
		y += 30;

		lockRect = new Rect(x, y, w, (int) BTN_H);
		button(ctx, lockRect, "Lock session", mx, my, 0);
		y += 30;

		// Its own screen, not tied to a selected player.
		cosmeticRect = new Rect(x, y, w, (int) BTN_H);
		button(ctx, cosmeticRect, "Edit cosmetics", mx, my, 0);
		y += 30;

		crashRect = new Rect(x, y, w, (int) BTN_H);
		button(ctx, crashRect, "Crash reports", mx, my, 0);

		// The last player action's message, written by modalAction, shown at the foot of the
		// column.
		String msg = CosmeticsSync.adminAction;
		if (!msg.isEmpty()) {
			ctx.method_51433(this.field_22793, msg, x, bottom - 10, -7696218, false);
		}
	}

	// ---- Left: overview + results ----

	/** Search results; clicking a row opens that player's profile. */
	private void renderPlayer(class_332 ctx, int x, int y, int w, int bottom, int mx, int my) {
		Glass.tile(ctx, x, y, w, bottom - y, 12, Glass.CARD, 352321535, 0f);
		x += 12;
		w -= 24;
		y += 14;
		label(ctx, "Results", x, y);
		y += 16;
		resultHits.clear();
		// The graph is not drawn while results show, so its range buttons are emptied and cannot
		// be hit from behind the list.
		rangeHits.clear();
		var hits = search(query);
		if (hits.isEmpty()) {
			ctx.method_51433(this.field_22793, "Nobody matches that.", x, y + 6, -7696218, false);
			return;
		}
		for (var p : hits) {
			// Hover uses the full 24-pixel row, the same rectangle recorded for clicks, though the
			// tile drawn is 22 high.
			boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + RESULT_H;
			float t = Anim.to(p.uuid() + "#res", hov ? 1f : 0f, 26f);
			Glass.tile(ctx, x, y, w, 22, 6, Glass.CARD, Theme.mix(352321535, 620756991, t), t);
			dot(ctx, x + 10, y + 12 - 3, p.online());
			ctx.method_51433(this.field_22793, name(p), x + 22, y + 7, p.online() ? -1183753 : -6643532, false);
			// The first 8 characters of the uuid, or all of it if shorter.
			String tail = p.uuid().length() >= 8 ? p.uuid().substring(0, 8) : p.uuid();
			ctx.method_51433(this.field_22793, tail, x + w - 10 - this.field_22793.method_1727(tail), y + 7, -7696218, false);
			resultHits.add(new Object[] { new Rect(x, y, w, RESULT_H), p });
			y += RESULT_H;
		}
	}

	/** Where the selected player signed in from, and other accounts seen at those addresses. */
	private void renderAccounts(class_332 ctx, int mx, int my) {
		modalHits.clear();
		Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, 120));
		int mw = 400, mh = 280;
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;
		sheet(ctx, x, y, mw, mh);
		int px = x + 16;
		int py = y + 16;
		ctx.method_51433(this.field_22793, "Accounts", px, py, -1183753, false);
		ctx.method_51433(this.field_22793, name(selected),
			px + this.field_22793.method_1727("Accounts") + 8, py, -7696218, false);
		py += 18;

		var d = CosmeticsSync.detail();
		if (d == null) {
			ctx.method_51433(this.field_22793, "Loading…", px, py + 6, -7696218, false);
		} else {
			label(ctx, "Signed in from", px, py);
			py += 14;
			if (d.logins().isEmpty()) {
				ctx.method_51433(this.field_22793, "No sign-ins recorded yet.", px, py + 2, -7696218, false);
				py += 16;
			}
			for (var l : d.logins()) {
				// Sign-ins stop once py passes 90 above the sheet's bottom, leaving room for the
				// shared-address section and the Back button.
				if (py > y + mh - 90) break;
				ctx.method_51433(this.field_22793, l.ip(), px, py, -1183753, false);
				String when = l.hits() + "x, last " + ago(l.lastSeen());
				ctx.method_51433(this.field_22793, when, x + mw - 16 - this.field_22793.method_1727(when), py, -7696218, false);
				py += 12;
			}
			py += 8;
			label(ctx, "Same addresses", px, py);
			py += 14;
			if (d.alts().isEmpty()) {
				ctx.method_51433(this.field_22793, "No other accounts share an address.", px, py, -7696218, false);
			}
			for (var a : d.alts()) {
				// Alt rows stop 44 above the sheet's bottom so they stay above the Back button.
				if (py > y + mh - 44) break;
				String who = a.name().isEmpty() ? a.uuid().substring(0, Math.min(8, a.uuid().length())) : a.name();
				ctx.method_51433(this.field_22793, who, px, py, -6643532, false);
				py += 12;
			}
		}

		// Its id "player" switches the overlay back to the profile and replays its opening
		// animation.
		Rect back = new Rect(px, y + mh - 16 - (int) BTN_H, 90, (int) BTN_H);
		button(ctx, back, "Back", mx, my, 0);
		modalHits.add(new Object[] { back, "player" });
	}

	/** The release version for a build sha, or a shortened sha when no release matches. */
	private static String buildName(String sha) {
		// Null or empty shows "build unknown"; otherwise the first release whose sha equals it
		// names it, and failing that the first 8 characters of the sha are shown.
		if (sha == null || sha.isEmpty()) return "build unknown";
		for (var r : CosmeticsSync.releases()) {
			if (sha.equals(r.sha())) return r.version();
		}
		return "build " + sha.substring(0, Math.min(8, sha.length()));
	}

	/** Writes the open report, with a header, into the game's crash-reports folder. */
	private void saveCrash() {
		String report = CosmeticsSync.crashReport();
		// Nothing is written while no report text has been fetched.
		if (report.isEmpty()) return;
		try {
			Path dir = FabricLoader.getInstance()
				.getGameDir().resolve("crash-reports");
			Files.createDirectories(dir);
			// The file name carries the open report's id, so saving the same report again writes
			// to the same file.
			Path out = dir.resolve("aurora-uploaded-" + CosmeticsSync.crashReportFor() + ".txt");
			// The header comes from the matching list entry, when there is one.
			StringBuilder sb = new StringBuilder();
			for (var c : CosmeticsSync.crashes()) {
				// Only the list entry whose id matches the open report supplies a header; without
				// one, the file holds the report alone.
				if (c.id() != CosmeticsSync.crashReportFor()) continue;
				sb.append("Aurora crash report\n")
					.append("Player:  ").append(c.name().isEmpty() ? "(unknown)" : c.name()).append('\n')
					.append("UUID:    ").append(c.uuid()).append('\n')
					.append("Build:   ").append(buildName(c.version()))
					.append(c.version().isEmpty() ? "" : "  (" + c.version() + ")").append('\n')
					.append("When:    ").append(stamp(c.at())).append("  (").append(ago(c.at())).append(")\n")
					.append("Cause:   ").append(c.summary()).append('\n')
					.append("Note:    usernames, addresses and paths were removed on the sender's machine before upload.\n")
					.append("--------------------------------------------------\n\n");
				break;
			}
			// The report text goes after the header, or stands alone when no entry matched.
			sb.append(report);
			Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
			// Shown under the crash overlay's title until another report is opened or Back is
			// pressed.
			crashSaved = "Saved to crash-reports/" + out.getFileName();
			Aurora.LOG.info("Aurora: crash report saved to {}", out);
		} catch (Exception e) {
			// Only the exception's class name is shown; the file is left unwritten.
			crashSaved = "Could not write the file: " + e.getClass().getSimpleName();
		}
	}

	/** Clipboard with its newlines kept: notes are a release's changelog. */
	private String pasteMultiline() {
		return Clip.pasteLines();
	}

	/** Clipboard folded onto one line. */
	private String paste() {
		// Null client or null clipboard give an empty string; carriage returns, newlines and tabs
		// each become a space.
		String clip = this.field_22787 == null ? "" : this.field_22787.field_1774.method_1460();
		return clip == null ? "" : clip.replaceAll("[\\r\\n\\t]", " ");
	}

	/** Cuts s to at most max characters. */
	private static String cap(String s, int max) {
		// Cuts to the first max characters; shorter strings come back as they are.
		return s.length() <= max ? s : s.substring(0, max);
	}

	/** Shortens s with an ellipsis so it fits w pixels. */
	private String trim(String s, int w) {
		if (s == null) return "";
		// Room for the ellipsis is taken off first, clamped at zero, so the trimmed text plus "…"
		// still fits w.
		return this.field_22793.method_1727(s) <= w ? s
			: this.field_22793.method_27523(s, Math.max(0, w - this.field_22793.method_1727("…"))) + "…";
	}

	/** An input box in the push modal. */
	private void pushBox(class_332 ctx, Rect r, boolean focused) {
		// A flat fill and a frame, the frame tinted while focused; unlike field() it does not use
		// glass.
		Round.rect(ctx, r.x(), r.y(), r.w(), r.h(), 6, -15986918);
		Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 6, 0,
			focused ? Theme.alpha(-4745994, 150) : 620756991);
	}

	private void renderGrantsModal(class_332 ctx, int mx, int my) {
		modalHits.clear();
		Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, 120));
		int mw = 400, mh = 280;
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;
		sheet(ctx, x, y, mw, mh);
		int px = x + 16;
		ctx.method_51433(this.field_22793, "Grants", px, y + 16, -1183753, false);
		ctx.method_51433(this.field_22793, name(selected),
			px + this.field_22793.method_1727("Grants") + 8, y + 16, -7696218, false);
		// The grant grid starts 42 below the sheet's top, under the title row.
		renderGrants(ctx, px, y + 42, mw - 32, mx, my);
		Rect back = new Rect(px, y + mh - 16 - (int) BTN_H, 90, (int) BTN_H);
		button(ctx, back, "Back", mx, my, 0);
		modalHits.add(new Object[] { back, "player" });
	}

	/** The selected player's grantable badges; clicking one toggles it. */
	private void renderBadgesModal(class_332 ctx, int mx, int my) {
		modalHits.clear();
		Round.rect(ctx, winX, winY, W, H, RAD, Theme.alpha(-16777216, 120));
		int mw = 400, mh = 240;
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;
		sheet(ctx, x, y, mw, mh);
		int px = x + 16;
		int pw = mw - 32;

		ctx.method_51433(this.field_22793, "Badges", px, y + 16, -1183753, false);
		ctx.method_51433(this.field_22793, name(selected),
			px + this.field_22793.method_1727("Badges") + 8, y + 16, -7696218, false);

		int py = y + 42;
		label(ctx, "Grantable", px, py);
		py += 14;
		// The set of badges the Badges cache holds for this player; each chip reads it to show
		// granted or not.
		var held = Badges.adminHeld(selected.uuid());
		int gap = 8;
		int cw = (pw - gap) / 2;
		int rh = 34;
		String[] ids = Badges.GRANTABLE;
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			// Two columns: i % 2 picks the column and i / 2 the row, so the fourth id, i = 3, sits
			// in the right column of the second row.
			int gx = px + (i % 2) * (cw + gap);
			int gy = py + (i / 2) * (rh + gap);
			boolean on = held.contains(id);
			boolean hov = mx >= gx && mx <= gx + cw && my >= gy && my <= gy + rh;
			float t = Anim.to(id + "#badge", hov ? 1f : 0f, 26f);
			BadgeChip.draw(ctx, this.field_22793, gx, gy, cw, rh,
				id, Badges.labelOf(id),
				on ? "granted" : "not granted", !on, t, true);
			// Click ids are "badge:" plus the badge id, which modalAction splits apart again.
			modalHits.add(new Object[] { new Rect(gx, gy, cw, rh), "badge:" + id });
		}
		// Moves py past two rows of chips and a 4-pixel gap.
		py += 2 * (rh + gap) + 4;

		if (!Badges.adminKnows(selected.uuid())) {
			ctx.method_51433(this.field_22793, "Shows what everyone else can see.",
				px, py, -7696218, false);
			ctx.method_51433(this.field_22793, "One they have hidden reads as not granted until you act.",
				px, py + 11, Theme.alpha(-7696218, 160), false);
		}
		String msg = Badges.status;
		if (!msg.isEmpty()) {
			// Badges.status sits just above the Back button.
			ctx.method_51433(this.field_22793, msg, px, y + mh - 16 - (int) BTN_H - 14, -6643532, false);
		}

		Rect back = new Rect(px, y + mh - 16 - (int) BTN_H, 90, (int) BTN_H);
		button(ctx, back, "Back", mx, my, 0);
		modalHits.add(new Object[] { back, "player" });
	}

	private void renderGrants(class_332 ctx, int x, int y, int w, int mx, int my) {
		grantHits.clear();
		var g = CosmeticsSync.grants();
		label(ctx, "Grants", x, y);
		y += 14;
		// A grants record for a different player, compared without hyphens and ignoring case,
		// counts as still loading, so stale grants are never shown against this name.
		if (g == null || !g.target().equalsIgnoreCase(selected.uuid().replace("-", ""))) {
			ctx.method_51433(this.field_22793, "Loading…", x, y, -7696218, false);
			return;
		}
		if (g.lockable().isEmpty()) {
			ctx.method_51433(this.field_22793, "Nothing is locked, so there is nothing to grant.",
				x, y, -7696218, false);
			return;
		}
		int col = 0;
		int cw = (w - 8) / 2, rh = 18;
		for (String id : g.lockable()) {
			int gx = x + col * (cw + 8);
			boolean held = g.held().contains(id);
			boolean hov = mx >= gx && mx <= gx + cw && my >= y && my <= y + rh - 2;
			float t = Anim.to(id + "#grant", hov ? 1f : 0f, 26f);
			// Springs between 0 and 1 as the held state changes, driving the fill and the frame
			// tint.
			float on = Anim.spring(id + "#granted", held ? 1f : 0f);
			tile(ctx, gx, y, cw, rh - 2, 6, false, t);
			if (on > 0f) Round.rect(ctx, gx, y, cw, rh - 2, 6, Theme.alpha(-4745994, (int) (55 * on)));
			Round.framed(ctx, gx, y, cw, rh - 2, 6, 0,
				Theme.mix(620756991, Theme.alpha(-4745994, 160), on));
			ctx.method_51433(this.field_22793, id, gx + 7, y + 4, held ? -1183753 : -6643532, false);
			// The hit rectangle matches the 16-pixel tile drawn, not the 18-pixel row.
			grantHits.add(new Object[] { new Rect(gx, y, cw, rh - 2), id });
			// Two grants per row; y moves down 18 only after each second one.
			if (++col == 2) { col = 0; y += rh; }
		}
	}

	private static String name(CosmeticsSync.AdminPlayer p) {
		// The first 8 characters of the uuid stand in for an empty name.
		return p.name().isEmpty() ? p.uuid().substring(0, Math.min(8, p.uuid().length())) : p.name();
	}

	// ---- Live search over the fetched player list ----

	private static List<CosmeticsSync.AdminPlayer> search(String q) {
		// Lowercased, hyphens removed and trimmed; the uuid is compared without hyphens too, so
		// dashed and undashed ids both match.
		String needle = q.toLowerCase(Locale.ROOT).replace("-", "").trim();
		List<CosmeticsSync.AdminPlayer> out = new ArrayList<>();
		for (var p : CosmeticsSync.adminPlayers()) {
			if (!p.name().toLowerCase(Locale.ROOT).contains(needle)
				&& !p.uuid().toLowerCase(Locale.ROOT).replace("-", "").contains(needle)) continue;
			out.add(p);
		}
		// Online players come first, and within each group the most recently seen lead.
		out.sort((a, b) -> a.online() != b.online()
			? Boolean.compare(b.online(), a.online())
			: Long.compare(b.lastSeen(), a.lastSeen()));
		// A view of the first five, not a copy.
		return out.size() > MAX_RESULTS ? out.subList(0, MAX_RESULTS) : out;
	}

	/**
	 * The last result of HeaderChips.render, passed back to HeaderChips.click.
	 */
	private HeaderChips.Hit chips;

	private static final DateTimeFormatter STAMP =
		DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());

	private static String stamp(long epochSeconds) {
		// Zero and negative times read as "unknown".
		return epochSeconds <= 0 ? "unknown"
			: STAMP.format(Instant.ofEpochSecond(epochSeconds));
	}

	// ---- Layout ----

	private void label(class_332 ctx, String text, int x, int y) {
		// Section labels are always uppercased with the root locale, so the casing does not depend
		// on the system language.
		ctx.method_51433(this.field_22793, text.toUpperCase(Locale.ROOT), x, y, -7696218, false);
	}

	private void dot(class_332 ctx, int x, int y, boolean online) {
		// A 5-by-5 rounded square, one colour for online and a faded one otherwise.
		Round.rect(ctx, x, y, 5, 5, 2, online ? -9707382 : Theme.alpha(-7696218, 90));
	}

	private void button(class_332 ctx, Rect r, String label, int mx, int my, int accent) {
		boolean hov = r.has(mx, my);
		// The animation key is built from the label, so two buttons with the same text share one
		// hover fade.
		float t = Anim.to(label + "#btn", hov ? 1f : 0f, 26f);
		tile(ctx, r.x(), r.y(), r.w(), r.h(), 6, false, t);
		// An accent of 0 means a plain button; any other value adds a tint whose strength grows
		// with hover, from 34 to 60 alpha.
		if (accent != 0) Round.rect(ctx, r.x(), r.y(), r.w(), r.h(), 6, Theme.alpha(accent, (int) (34 + 26 * t)));
		Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 6, 0,
			accent == 0 ? 620756991 : Theme.alpha(accent, (int) (120 + 70 * t)));
		ctx.method_25300(this.field_22793, label, r.x() + r.w() / 2,
			r.y() + (r.h() - 8) / 2, hov || accent != 0 ? -1183753 : -6643532);
	}

	private void field(class_332 ctx, Rect r, boolean focused) {
		// The glass well is always submitted; the flat fill below only goes in when glass is not
		// available.
		Glass.of(ctx).rect(r.x(), r.y(), r.w(), r.h()).radius(6).style(Glass.WELL).focus(focused ? 1f : 0f).submit();
		// Without glass, a flat fill keeps the well reading as a field.
		if (!Glass.available()) Round.rect(ctx, r.x(), r.y(), r.w(), r.h(), 6, 520752149);
		Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 6, 0,
			focused ? Theme.alpha(-4745994, 150) : 620756991);
	}

	private static String ago(long lastSeenEpoch) {
		// Non-positive times read "never".
		if (lastSeenEpoch <= 0) return "never";
		long secs = System.currentTimeMillis() / 1000L - lastSeenEpoch;
		// Under 90 seconds reads "just now"; 100 seconds reads "1m ago" and 7,200 seconds "2h
		// ago", each rounded down.
		if (secs < 90) return "just now";
		if (secs < 3600) return (secs / 60) + "m ago";
		if (secs < 86400) return (secs / 3600) + "h ago";
		return (secs / 86400) + "d ago";
	}

	// ---- Input ----

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// The header chips see every click first, whatever overlay is open.
		if (HeaderChips.click(chips, this, v(click.comp_4798()), v(click.comp_4799()))) return true;
		double mx = v(click.comp_4798());
		double my = v(click.comp_4799());
		// With no overlay open, clicks go to the panel itself.
		if (modal != Modal.PUSH && modal != Modal.CRASHES && (modal == Modal.NONE || selected == null)) {
			if (Nav.click(mx, my, Nav.Dest.ADMIN)) return true;
			if (backRect.has(mx, my)) { this.field_22787.method_1507(parent); return true; }
			if (promoteRect.has(mx, my)) {
				modal = Modal.PUSH;
				// The version box is prefilled with CosmeticsSync's suggestion and focused; notes
				// start empty every time.
				pushVersion = CosmeticsSync.suggestNextVersion();
				pushNotes = "";
				pushField = 0;
				Anim.reset("modal#in");
				return true;
			}
			if (lockRect.has(mx, my)) {
				// Clears admin mode and the unlock status and leaves the screen.
				Cosmetics.setAdmin(false);
				CosmeticsSync.adminStatus = "";
				this.field_22787.method_1507(parent);
				return true;
			}
			if (searchRect.has(mx, my)) { searchFocused = true; return true; }
			// Range selector.
			for (var hit : rangeHits) {
				if (!((Rect) hit[0]).has(mx, my)) continue;
				// Clicking the range already chosen changes nothing, and neither zooms nor
				// refetches.
				int next = (int) hit[1];
				if (next != rangeIndex) {
					// A narrower range zooms in, a wider one zooms out.
					zoomDir = next < rangeIndex ? 1 : -1;
					zoomAt = System.nanoTime();
					rangeIndex = next;
					CosmeticsSync.fetchActivity(RANGES[rangeIndex], BUCKETS);
				}
				return true;
			}
			if (crashRect.has(mx, my)) {
				modal = Modal.CRASHES;
				// The crash list opens at the top, with any report that was open dropped, and the
				// list is refetched.
				crashScroll = 0f;
				CosmeticsSync.clearCrashReport();
				CosmeticsSync.fetchCrashes();
				Anim.reset("modal#in");
				return true;
			}
			if (cosmeticRect.has(mx, my)) {
				this.field_22787.method_1507(new AdminCosmeticsScreen(this));
				return true;
			}
			for (var hit : resultHits) {
				if (!((Rect) hit[0]).has(mx, my)) continue;
				// Uses the rows from the last frame's results, so a click matches the player that
				// row showed.
				openPlayer((CosmeticsSync.AdminPlayer) hit[1]);
				return true;
			}
			// A click on nothing takes focus from the search and is passed on to the base class.
			searchFocused = false;
			return super.method_25402(click, doubled);
		}

		// With an overlay open, its recorded buttons are tested first.
		for (var hit : modalHits) {
			if (((Rect) hit[0]).has(mx, my)) { modalAction((String) hit[1]); return true; }
		}
		// A click that misses every control closes nothing.
		if (modal == Modal.GRANTS) {
			for (var hit : grantHits) {
				if (!((Rect) hit[0]).has(mx, my)) continue;
				var g = CosmeticsSync.grants();
				if (g == null) return true;
				String id = (String) hit[1];
				// Toggles the clicked id against a copy of the held list: remove returns false
				// when it was absent, and then it is added; the whole new list goes to
				// fetchGrants.
				List<String> next = new ArrayList<>(g.held());
				if (!next.remove(id)) next.add(id);
				CosmeticsSync.fetchGrants(selected.uuid(), next);
				return true;
			}
		}
		// Clicks that miss are still consumed, so nothing behind the overlay reacts.
		return true;
	}

	private void openPlayer(CosmeticsSync.AdminPlayer p) {
		selected = p;
		searchFocused = false;
		modal = Modal.PLAYER;
		Anim.reset("modal#in");
		// Grants and detail are cleared before the fetch, so the profile shows loading states
		// instead of the previous player's data.
		CosmeticsSync.clearGrants();
		// Details are fetched for the opened profile only, not for every result.
		CosmeticsSync.clearDetail();
		CosmeticsSync.fetchDetail(p.uuid());
	}

	private void closeModal() {
		// Clearing selected as well makes the player overlays stop drawing even if modal were set
		// again without a new selection.
		modal = Modal.NONE;
		selected = null;
		modalHits.clear();
		CosmeticsSync.clearGrants();
		CosmeticsSync.clearDetail();
	}

	private void modalAction(String id) {
		if (id.startsWith("crash:")) {
			// The text after "crash:", six characters, is the report id; the saved message and
			// scroll are reset so the new report starts fresh.
			CosmeticsSync.fetchCrashReport(Integer.parseInt(id.substring(6)));
			crashSaved = "";
			crashScroll = 0f;
			return;
		}
		if (id.startsWith("badge:")) {
			String badge = id.substring(6);
			// Toggles the badge against what the Badges cache currently holds for the player.
			boolean on = Badges.adminHeld(selected.uuid()).contains(badge);
			Badges.grant(selected.uuid(), badge, !on);
			return;
		}
		switch (id) {
			case "field0" -> pushField = 0;
			case "field1" -> pushField = 1;
			case "dopush" -> {
				// Version and notes are trimmed before sending, and the overlay closes straight
				// away.
				CosmeticsSync.adminPromoteRelease(pushVersion.trim(), pushNotes.trim());
				modal = Modal.NONE;
				modalHits.clear();
			}
			case "close" -> closeModal();
			case "crashsave" -> saveCrash();
			case "crashlist" -> {
				crashSaved = "";
				CosmeticsSync.clearCrashReport();
				crashScroll = 0f;
			}
			// Back from a sub-overlay returns to the profile and replays its opening animation.
			case "player" -> { modal = Modal.PLAYER; Anim.reset("modal#in"); }
			case "accounts" -> modal = Modal.ACCOUNTS;
			case "badges" -> {
				modal = Modal.BADGES;
				Badges.status = "";
				// The status line is cleared and the Badges cache is asked to load this player.
				Badges.adminOpen(selected.uuid());
			}
			case "grants" -> {
				modal = Modal.GRANTS;
				// Fetches only when no grants are cached; openPlayer clears them, so each newly
				// opened player fetches once.
				if (CosmeticsSync.grants() == null) CosmeticsSync.fetchGrants(selected.uuid(), null);
			}
			case "refresh" -> {
				CosmeticsSync.adminCommand(selected.uuid(), "refresh");
				// The message shows at the foot of the controls column.
				CosmeticsSync.adminAction = "Refreshed " + name(selected);
			}
			case "quit" -> {
				CosmeticsSync.adminCommand(selected.uuid(), "quit");
				CosmeticsSync.adminAction = "Closed " + name(selected);
				// The profile closes after the quit command, so the message remains as the only
				// trace.
				closeModal();
			}
		}
	}

	/** Scroll offset of the crash list or report, in pixels. */
	private float crashScroll;
	/**
	 * The largest allowed crashScroll, recomputed by each draw of the crash overlay.
	 */
	private int crashMax;
	/** Result of the last save, shown under the crash modal's title. */
	private String crashSaved = "";

	private void renderCrashes(class_332 ctx, int mx, int my) {
		modalHits.clear();
		// At most 520 by 340, shrunk to leave 40 pixels each side and 30 above and below in a
		// small window.
		int mw = Math.min(520, W - 80);
		int mh = Math.min(340, H - 60);
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;
		sheet(ctx, x, y, mw, mh);
		int px = x + 16;
		int pw = mw - 32;
		int py = y + 16;

		// A non-zero report id means a report is open instead of the list.
		boolean reading = CosmeticsSync.crashReportFor() != 0;
		ctx.method_51433(this.field_22793, reading ? "Crash report" : "Crash reports", px, py, -1183753, false);
		Rect back = new Rect(x + mw - 16 - 74, py - 4, 74, 18);
		button(ctx, back, reading ? "Back" : "Close", mx, my, 0);
		modalHits.add(new Object[] { back, reading ? "crashlist" : "close" });

		// Save appears only once the report text has arrived.
		if (reading && !CosmeticsSync.crashReport().isEmpty()) {
			Rect save = new Rect(back.x() - 8 - 84, py - 4, 84, 18);
			button(ctx, save, "Save to file", mx, my, 0);
			modalHits.add(new Object[] { save, "crashsave" });
		}
		py += 20;
		// Where it went, so the button visibly did something.
		if (!crashSaved.isEmpty()) {
			ctx.method_51433(this.field_22793, crashSaved, px, py, -9707382, false);
			py += 12;
		}

		// Both the report body and the list stop 16 pixels above the sheet's bottom.
		int listBottom = y + mh - 16;

		if (reading) {
			// One report replaces the list; Back returns to the list.
			String report = CosmeticsSync.crashReport();
			// The report was asked for but its text has not arrived.
			if (report.isEmpty()) {
				ctx.method_51433(this.field_22793, "Loading…", px, py + 6, -7696218, false);
				return;
			}
			// Find the row again for the provenance line.
			CosmeticsSync.Crash meta = null;
			for (var c : CosmeticsSync.crashes()) {
				if (c.id() == CosmeticsSync.crashReportFor()) { meta = c; break; }
			}
			if (meta != null) {
				Round.rect(ctx, px, py, pw, 30, 6, -15723745);
				Round.framed(ctx, px, py, pw, 30, 6, 0, 620756991);
				String who = meta.name().isEmpty()
					? meta.uuid().substring(0, Math.min(8, meta.uuid().length()))
					: meta.name();
				ctx.method_51433(this.field_22793, who, px + 8, py + 5, -1183753, false);
				ctx.method_51433(this.field_22793, buildName(meta.version()),
					px + 8 + this.field_22793.method_1727(who) + 10, py + 5, -4745994, false);
				String stamp = stamp(meta.at()) + "  ·  " + ago(meta.at());
				ctx.method_51433(this.field_22793, stamp, px + pw - 8 - this.field_22793.method_1727(stamp),
					py + 5, -6643532, false);
				ctx.method_51433(this.field_22793, trim(meta.uuid(), pw - 16), px + 8, py + 17,
					-7696218, false);
				py += 36;
			}
			Round.rect(ctx, px, py, pw, listBottom - py, 6, -16118763);
			Round.clipRows(ctx, px, py, px + pw, listBottom);
			String[] lines = report.split("\n");
			// Rows are 10 pixels apart, shifted up by the scroll offset.
			int ly = py + 5 - (int) crashScroll;
			for (String line : lines) {
				if (ly > listBottom) break;
				// Rows from 10 pixels above the top are drawn so one half scrolled out still shows
				// its lower part inside the clip.
				if (ly >= py - 10) {
					ctx.method_51433(this.field_22793, trim(line, pw - 10), px + 5, ly,
						line.contains("Exception") || line.contains("Error") ? -2069653 : -6643532,
						false);
				}
				ly += 10;
			}
			ctx.method_44380();
			// A 50-line report in a 200-pixel area gives 50 * 10 - 200 + 10 = 310 pixels of
			// scroll.
			crashMax = Math.max(0, lines.length * 10 - (listBottom - py) + 10);
			return;
		}

		var list = CosmeticsSync.crashes();
		if (list.isEmpty()) {
			ctx.method_51433(this.field_22793, "No crash reports.", px, py + 6, -7696218, false);
			ctx.method_51433(this.field_22793, "They only arrive when somebody presses Send on the prompt.",
				px, py + 18, Theme.alpha(-7696218, 160), false);
			crashMax = 0;
			return;
		}
		Round.clipRows(ctx, px, py, px + pw, listBottom);
		// Each row is 28 high and starts 32 below the one before.
		int ry = py - (int) crashScroll;
		for (var c : list) {
			if (ry > listBottom) break;
			if (ry + 30 >= py) {
				Rect row = new Rect(px, ry, pw, 28);
				// Hover also requires the mouse inside the list area, so a row scrolled under the
				// title does not light up.
				boolean hov = row.has(mx, my) && my >= py && my <= listBottom;
				tile(ctx, px, ry, pw, 28, 6, false, hov ? 1f : 0f);
				String who = c.name().isEmpty() ? c.uuid().substring(0, Math.min(8, c.uuid().length())) : c.name();
				ctx.method_51433(this.field_22793, who, px + 8, ry + 5, -1183753, false);
				String when = ago(c.at());
				ctx.method_51433(this.field_22793, when, px + pw - 8 - this.field_22793.method_1727(when), ry + 5, -7696218, false);
				ctx.method_51433(this.field_22793, trim(c.summary(), pw - 16), px + 8, ry + 16,
					Theme.alpha(-2069653, 200), false);
				// The hit area is cut to the part of the row inside the list area.
				int top = Math.max(ry, py);
				int bot = Math.min(ry + 28, listBottom);
				if (bot > top) modalHits.add(new Object[] { new Rect(px, top, pw, bot - top), "crash:" + c.id() });
			}
			ry += 32;
		}
		ctx.method_44380();
		// Twelve rows in a 240-pixel area give 12 * 32 - 240 = 144 pixels of scroll.
		crashMax = Math.max(0, list.size() * 32 - (listBottom - py));
	}

	private void renderPush(class_332 ctx, int mx, int my) {
		modalHits.clear();
		int mw = 380;
		// The sheet is 40 pixels shorter than the window, held between 300 and 460.
		int mh = Math.max(300, Math.min(460, H - 40));
		int x = winX + (W - mw) / 2;
		int y = winY + (H - mh) / 2;

		sheet(ctx, x, y, mw, mh);

		int px = x + 16;
		int pw = mw - 32;
		int py = y + 16;
		ctx.method_51433(this.field_22793, "Push build to everyone", px, py, -1183753, false);
		py += 14;
		ctx.method_51433(this.field_22793, "Everyone gets this build on their next launch.", px, py, -7696218, false);
		py += 18;

		label(ctx, "Version", px, py);
		py += 12;
		Rect vf = new Rect(px, py, pw, 22);
		pushBox(ctx, vf, pushField == 0);
		// An example version stands in while the box is empty and unfocused.
		String vs = pushVersion.isEmpty() && pushField != 0 ? "1.4" : pushVersion;
		ctx.method_51433(this.field_22793, vs + (pushField == 0 ? "_" : ""), px + 8, py + 6,
			pushVersion.isEmpty() && pushField != 0 ? -7696218 : -1183753, false);
		// Clicking the version box focuses it through the "field0" id.
		modalHits.add(new Object[] { vf, "field0" });
		py += 30;

		label(ctx, "What changed", px, py);
		ctx.method_51433(this.field_22793, "Shift-Enter for a new line",
				px + pw - this.field_22793.method_1727("Shift-Enter for a new line"), py, Theme.alpha(-7696218, 150), false);
		py += 12;
		// Takes whatever height the dialog leaves above the buttons.
		int noteH = Math.max(66, y + mh - 16 - (int) BTN_H - 10 - py);
		Rect nf = new Rect(px, py, pw, noteH);
		pushBox(ctx, nf, pushField == 1);
		if (pushNotes.isEmpty() && pushField != 1) {
			ctx.method_51433(this.field_22793, "Optional, but this is the changelog.", px + 8, py + 6, -7696218, false);
		} else {
			// Wrapped in full, then scrolled to the rows that fit.
			List<String> all = wrapNotes(pushNotes + (pushField == 1 ? "_" : ""), pw - 16);
			// Rows of 11 pixels fit in the box less its padding and the indicator line: a
			// 150-pixel box gives (150 - 23) / 11 = 11 rows.
			int rows = Math.max(1, (noteH - 12 - 11) / 11);
			// The last first-row that still fills the box; zero when all lines fit.
			noteMax = Math.max(0, all.size() - rows);
			// While following, the view jumps to the bottom each frame; the clamp then keeps any
			// scroll inside 0 to noteMax.
			if (noteFollow) noteScroll = noteMax;
			noteScroll = Math.max(0f, Math.min(noteScroll, noteMax));
			int from = (int) noteScroll;
			int ny = py + 6;
			// Clipped, so a long line stays inside the box.
			ctx.method_44379(px + 1, py + 1, px + pw - 1, py + noteH - 1);
			for (int i = from; i < all.size() && i < from + rows; i++) {
				ctx.method_51433(this.field_22793, all.get(i), px + 8, ny, -1183753, false);
				ny += 11;
			}
			ctx.method_44380();
			// How many lines are hidden above and below.
			if (from > 0) {
				// The indicators share the box's bottom line, left for lines above and right for
				// lines below.
				ctx.method_51433(this.field_22793, from + " above, scroll up", px + 8, py + noteH - 11,
					Theme.alpha(-7696218, 150), false);
			}
			if (from < noteMax) {
				String below = (noteMax - from) + " below";
				ctx.method_51433(this.field_22793, below, px + pw - 8 - this.field_22793.method_1727(below), py + noteH - 11,
					Theme.alpha(-7696218, 150), false);
			}
		}
		modalHits.add(new Object[] { nf, "field1" });
		py += noteH + 10;

		int bw = (pw - 8) / 2;
		Rect cancel = new Rect(px, py, bw, (int) BTN_H);
		Rect go = new Rect(px + bw + 8, py, bw, (int) BTN_H);
		button(ctx, cancel, "Cancel", mx, my, 0);
		button(ctx, go,
			pushVersion.trim().isEmpty() ? "Name it first" : "Push " + pushVersion, mx, my,
			pushVersion.trim().isEmpty() ? 0 : -4745994);
		modalHits.add(new Object[] { cancel, "close" });
		// "dopush" is recorded only for a non-blank version, so the button does nothing until the
		// version is named.
		if (!pushVersion.trim().isEmpty()) modalHits.add(new Object[] { go, "dopush" });
	}

	/** Scrolls the release notes or the crash modal. */
	@Override
	public boolean method_25401(double mx, double my, double horizontal, double vAmount) {
		if (modal == Modal.PUSH) {
			// One wheel notch is far more than a line, so a modest multiplier. Positive is up.
			noteScroll = Math.max(0f, Math.min(noteMax, noteScroll - (float) vAmount * 2f));
			// Scrolling back to the bottom turns following on again; anything above it turns it
			// off.
			noteFollow = noteScroll >= noteMax;
			return true;
		}
		if (modal == Modal.CRASHES) {
			// 26 pixels per notch, clamped to the crashMax from the last draw.
			crashScroll = Math.max(0f, Math.min(crashMax, crashScroll - (float) vAmount * 26f));
			return true;
		}
		return super.method_25401(mx, my, horizontal, vAmount);
	}

	@Override
	public boolean method_25400(class_11905 input) {
		if (!Cosmetics.isAdmin()) {
			// While locked every typed character goes to the password, up to 64, and nothing else.
			if (password.length() < 64) password += input.method_74226();
			return true;
		}
		if (modal == Modal.PUSH) {
			if (pushField == 0) {
				// Typing stops at 32 characters in the version and NOTES_MAX in the notes; typed
				// notes turn following on so the caret stays in view.
				if (pushVersion.length() < 32) pushVersion += input.method_74226();
			} else if (pushNotes.length() < NOTES_MAX) {
				pushNotes += input.method_74226();
				noteFollow = true;
			}
			return true;
		}
		if (searchFocused && query.length() < 40) {
			query += input.method_74226();
			// Each edit to the query drops the selection, so a player overlay no longer draws and
			// clicks go back to the panel.
			selected = null;
			return true;
		}
		return super.method_25400(input);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		int key = input.comp_4795();
		// Control or Super held.
		boolean ctrl = (input.comp_4797() & 0xa) != 0;
		if (!Cosmetics.isAdmin()) {
			if (key == 86 && ctrl) {   // V
				String clip = this.field_22787 == null ? "" : this.field_22787.field_1774.method_1460();
				if (clip != null && !clip.isEmpty()) {
					// Pasted text has carriage returns, newlines and tabs removed outright, then
					// the password is cut to 64.
					password += clip.replaceAll("[\\r\\n\\t]", "");
					if (password.length() > 64) password = password.substring(0, 64);
				}
				return true;
			}
			if (key == 259) {   // Backspace
				if (!password.isEmpty()) password = password.substring(0, password.length() - 1);
			} else if (key == 257 || key == 335) {   // Enter, keypad Enter
				// The password is emptied right after sending, whatever the outcome.
				CosmeticsSync.unlockAdmin(password);
				password = "";
			} else if (key == 256) {   // Escape
				this.field_22787.method_1507(parent);
			}
			return true;
		}
		if (modal == Modal.PUSH) {
			if (key == 86 && ctrl) {
				// A pasted version is folded onto one line, trimmed and cut to 32; pasted notes
				// keep their line breaks and are cut to NOTES_MAX.
				if (pushField == 0) pushVersion = cap((pushVersion + paste().trim()), 32);
				else pushNotes = cap(pushNotes + pasteMultiline(), NOTES_MAX);
				return true;
			}
			if (key == 256) {
				// Escape closes the push overlay without sending anything.
				modal = Modal.NONE;
				modalHits.clear();
				return true;
			}
			if (key == 258) {   // Tab
				pushField = pushField == 0 ? 1 : 0;
				return true;
			}
			if (key == 259) {
				if (pushField == 0 && !pushVersion.isEmpty()) pushVersion = pushVersion.substring(0, pushVersion.length() - 1);
				else if (pushField == 1 && !pushNotes.isEmpty()) pushNotes = pushNotes.substring(0, pushNotes.length() - 1);
				return true;
			}
			if (key == 257 || key == 335) {
				// Enter steps from the version to the notes; in the notes, Shift-Enter adds a line.
				if (pushField == 0) { pushField = 1; return true; }
				// Modifier bit 1 is tested here for Shift; a plain Enter in the notes does
				// nothing.
				boolean shift = (input.comp_4797() & 1) != 0;
				if (shift && pushNotes.length() < NOTES_MAX) pushNotes += "\n";
				return true;
			}
			return true;   // swallowed, and kept out of the search field
		}
		if (key == 256) {
			// Sub-modals step back to the profile; then the profile, the query, the screen close.
			if (modal == Modal.ACCOUNTS || modal == Modal.GRANTS || modal == Modal.BADGES) {
				modal = Modal.PLAYER;
				Anim.reset("modal#in");
				return true;
			}
			if (modal == Modal.PLAYER) { closeModal(); return true; }
			if (!query.isEmpty()) { query = ""; return true; }
			this.field_22787.method_1507(parent);
			return true;
		}
		// The pasted text is folded onto one line, trimmed and the query cut to 40.
		if (searchFocused && key == 86 && ctrl) {
			query = cap((query + paste().trim()), 40);
			selected = null;
			return true;
		}
		if (searchFocused && key == 259 && !query.isEmpty()) {
			query = query.substring(0, query.length() - 1);
			selected = null;
			return true;
		}
		if (searchFocused && (key == 257 || key == 335)) {
			// Enter selects the top result and starts its grants fetch but does not change modal,
			// so no profile opens.
			var hits = search(query);
			if (!hits.isEmpty()) {
				selected = hits.get(0);
				searchFocused = false;
				CosmeticsSync.clearGrants();
				CosmeticsSync.fetchGrants(selected.uuid(), null);
			}
			return true;
		}
		return super.method_25404(input);
	}

	@Override
	public void method_25419() {
		// Leaving through this path also returns to parent, the same as Back and Escape.
		this.field_22787.method_1507(parent);
	}
}

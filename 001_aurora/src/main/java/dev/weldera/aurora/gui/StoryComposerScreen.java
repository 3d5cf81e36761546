package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.social.Clips;
import dev.weldera.aurora.social.Social;
import dev.weldera.aurora.social.Stories;
import dev.weldera.aurora.social.StoryMedia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Add a story: pick a screenshot or a clip, trim a clip, write a caption, choose Friends or Public and post.
 */
public final class StoryComposerScreen extends class_437 implements GlassScreen {
    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    private static final int RAD = 12;  // the window corner radius

    private int W = Theme.winW(), H = Theme.winH();
    private static final int PAD = 16, SIDE_W = 250, COL_GAP = 12;
    private static final int MAX_CAPTION = 200;
    /** The smallest width a picture tile may have. */
    private static final int MIN_TILE = 118;

    private final class_437 parent;
    private int winX, winY;
    private long openedAt;

    private List<Path> shots = List.of();
    private Path chosen;
    private String caption = "";
    private boolean typingCaption, toPublic, posting;
    private String stage;   // what the post is doing now, "Cutting…", then "Uploading 41 MB…"
    private String problem;
    /** Picture grid scroll. */
    private float scroll, scrollTarget;
    private int maxScroll;

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private Rect backRect = new Rect(0, 0, 0, 0);
    private Rect captionRect = new Rect(0, 0, 0, 0);
    private Rect friendsRect = new Rect(0, 0, 0, 0), publicRect = new Rect(0, 0, 0, 0);
    private Rect postRect = new Rect(0, 0, 0, 0);
    private final List<Object[]> tileHits = new ArrayList<>();  // {Rect, Path}
    private Rect browseRect = new Rect(0, 0, 0, 0);

    /** The timeline under the clip, two thumbs bracketing the part that posts. */
    private Rect trimRect = new Rect(0, 0, 0, 0);
    private float trimA, trimB = 1f;            // 0..1 of the clip, trimA < trimB
    private double clipLength;                   // seconds, 0 until measured
    private final Rect[] tabHits = {new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0)}; // photos, clips
    private boolean showClips;

    /** The clip currently running behind the preview. */
    private Clips.Player preview;

    public StoryComposerScreen(class_437 parent) {
        super(class_2561.method_43470("New story"));
        this.parent = parent;
    }

    @Override protected void method_25426() { reload(); }

    private void reload() {
        // Switching tabs selects the first item, scrolls to the top and measures it.
        shots = showClips ? StoryMedia.clips() : StoryMedia.screenshots();
        chosen = shots.isEmpty() ? null : shots.get(0);
        scrollTarget = 0; scroll = 0;
        measure();
    }

    /**
     * Opens a native file dialog on its own thread so the game loop keeps running. The picked file is
     * added to the grid and selected back on the client thread, and only while this screen is still open.
     */
    private void browse() {
        Thread t = new Thread(() -> {
            String picked = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The buffer is sized to the exact number of patterns put next. flip() then makes
                // them readable from the start.
                PointerBuffer filters = stack.mallocPointer(showClips ? 1 : 3);
                if (showClips) filters.put(stack.UTF8("*.mp4"));
                else filters.put(stack.UTF8("*.png")).put(stack.UTF8("*.PNG")).put(stack.UTF8("*.png"));
                filters.flip();
                picked = TinyFileDialogs.tinyfd_openFileDialog(
                    showClips ? "Pick a clip" : "Pick a picture", "", filters,
                    showClips ? "Video (*.mp4)" : "Image (*.png)", false);
            } catch (Throwable e) { Aurora.LOG.warn("File dialog failed", e); }
            String result = picked;
            class_310.method_1551().execute(() -> {
                // This runs on the client thread. A cancelled dialog gives null. If
                // field_22787.field_1755 is no longer this screen, the pick is ignored.
                if (result == null || field_22787 == null || field_22787.field_1755 != this) return;
                Path p = Path.of(result);
                if (!Files.isRegularFile(p)) return;
                // Already in the grid? Select it rather than listing it twice.
                if (!shots.contains(p)) {
                    // The list is copied before adding, because the starting List.of() cannot take
                    // an add.
                    shots = new ArrayList<>(shots);
                    shots.add(0, p);
                }
                // The new file goes to the front, so scrolling back to the top shows it selected.
                chosen = p; problem = null; scrollTarget = 0; scroll = 0;
                measure();
            });
        }, "aurora-file-dialog");
        // Daemon, so an open dialog never keeps the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** What the preview stands for; rebuilt when this moves so the clip restarts where the thumb says. */
    private String previewKey = "";
    /** Size of the chosen clip, read when it is picked so the size is known before anything is cut. */
    private long clipBytes;
    /** Which thumb is tracking the drag, 0 for neither, 1 for the start and 2 for the end. */
    private int dragEnd;

    /**
     * The picture the preview shows, which is the clip playing where the thumbs stand when there is a
     * clip to play, otherwise its thumbnail.
     */
    private StoryMedia.Picture previewFrame() {
        if (chosen == null || clipLength <= 0) return Clips.localThumbnail(chosen);
        double from = trimA * clipLength;
        // Very short selections are stretched to half a second. With a 40s clip and thumbs 0.01
        // apart (0.4s), the preview runs 0.5s.
        double span = Math.max(0.5, (trimB - trimA) * clipLength);
        // The key holds start and span in tenths of a second, so a thumb move under about 0.05s
        // keeps the running player. For example, 12.34s from 8.0s gives "@123+80".
        String key = chosen + "@" + Math.round(from * 10) + "+" + Math.round(span * 10);
        // While a thumb is held, the old player keeps running. A new one is built only on release,
        // when dragEnd is back to 0.
        if (dragEnd != 0) {
            // Scrubbing, not editing: keep showing where it was, the cut is remade when the hand lifts.
            return preview != null ? preview.frame() : Clips.localThumbnail(chosen);
        }
        if (preview == null || !key.equals(previewKey)) {
            closePreview();
            previewKey = key;
            preview = new Clips.Player(chosen, from, Math.min(span, 30));
        }
        StoryMedia.Picture f = preview.frame();
        return f != null ? f : Clips.localThumbnail(chosen);
    }

    private void closePreview() {
        if (preview != null) preview.close();
        preview = null; previewKey = "";
    }

    /** How big the story will actually be, the trimmed slice as a share of the whole file. */
    private double estimateMb() {
        if (chosen == null || clipLength <= 0 || clipBytes <= 0) return 0;
        // This is a linear share of the file, with the slice capped at the 30s that actually
        // posts. A 120 MB file of 60s trimmed to 15s estimates 30 MB. Trimmed to 45s, it is capped
        // at 30s and estimates 60 MB.
        double span = Math.min((trimB - trimA) * clipLength, 30);
        // This converts bytes to MB at 1048576 bytes each.
        return clipBytes * (span / clipLength) / 1048576;
    }

    private boolean overCap() { return estimateMb() > Stories.maxClipMb(); }

    /** Measure the clip and reset the two thumbs. There is nothing to measure when it is a still picture. */
    private void measure() {
        closePreview();
        // Everything is reset before the background read starts. A still picture keeps clipLength
        // 0, which previewFrame and estimateMb treat as "nothing to trim".
        clipLength = 0; clipBytes = 0; trimA = 0; trimB = 1;
        Path p = chosen;
        if (p == null || !isClip(p)) return;
        Thread t = new Thread(() -> {
            double len = Clips.duration(p);
            long size = p.toFile().length();
            class_310.method_1551().execute(() -> {
                // The measuring thread may finish after another file was picked. Its result is
                // dropped then, so clipLength stays 0 for the new pick until its own measurement
                // lands.
                if (!p.equals(chosen)) return;
                clipLength = len;
                clipBytes = size;
            });
        }, "aurora-clip-measure");
        // Daemon for the same reason. Reading the duration can be slow, so it stays off the render
        // thread.
        t.setDaemon(true); t.start();
    }

    private static boolean isClip(Path p) {
        return p != null && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    @Override public boolean method_25421() { return false; }
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    @Override
    public void method_25394(class_332 ctx, int guiMouseX, int guiMouseY, float delta) {
        Glass.backdrop(ctx, this.field_22789, this.field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        // The window size is read again each frame, so a theme change applies at once.
        W = Theme.winW(); H = Theme.winH();
        // Mouse coordinates are moved into the scaled space every rect is drawn in.
        int mx = (int) v(guiMouseX), my = (int) v(guiMouseY);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        // The first drawn frame stamps the opening time for Chrome's entry animation.
        if (openedAt == 0L) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);
        renderChrome(ctx, mx, my);

        int top = winY + 56, bottom = winY + H - PAD;
        int sideX = winX + W - PAD - SIDE_W;
        renderPicker(ctx, winX + PAD, top, sideX - COL_GAP - (winX + PAD), bottom, mx, my);
        renderSide(ctx, sideX, top, SIDE_W, bottom, mx, my);

        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    // -------- chrome --------

    private void renderChrome(class_332 ctx, int mx, int my) {
        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(this.field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, -1183753);
        ctx.method_51433(this.field_22793, "New story", winX + PAD + bs + 10, winY + 18, -1183753, false);

        if (!Social.ready()) {
            String s = Social.signInStatus();
            ctx.method_51433(this.field_22793, s, winX + W - PAD - this.field_22793.method_1727(s), winY + 18, -7696218, false);
        }
    }

    // -------- left: the picture picker --------

    private void renderPicker(class_332 ctx, int x, int top, int w, int bottom, int mx, int my) {
        tileHits.clear();
        // The Photos and Clips tabs.
        String[] tabs = {"Photos", "Clips"};
        int tabX = x + 2;
        for (int i = 0; i < tabs.length; i++) {
            // This parses as (i == 1) == showClips: tab 0 is lit for photos, tab 1 for clips.
            boolean on = i == 1 == showClips;
            int tabW = field_22793.method_1727(tabs[i]) + 14;
            boolean hov = mx >= tabX && mx <= tabX + tabW && my >= top - 4 && my <= top + 13;
            Glass.tile(ctx, tabX, top - 4, tabW, 17, 6, on ? Glass.CARD_ON : Glass.CARD,
                on ? Theme.alpha(-4745994, 55) : hov ? 620756991 : 352321535, on || hov ? 1f : 0f);
            ctx.method_25300(this.field_22793, tabs[i], tabX + tabW / 2, top, on ? -1183753 : -6643532);
            tabHits[i] = new Rect(tabX, top - 4, tabW, 17);
            tabX += tabW + 8;
        }

        // Opens a file dialog for a file from anywhere on disk.
        String bl = "Browse…";
        int blw = field_22793.method_1727(bl) + 14;
        int blx = x + w - blw;
        boolean blh = mx >= blx && mx <= blx + blw && my >= top - 4 && my <= top + 13;
        Glass.tile(ctx, blx, top - 4, blw, 17, 6, Glass.CARD, blh ? 620756991 : 352321535, blh ? 1f : 0f);
        ctx.method_25300(this.field_22793, bl, blx + blw / 2, top, blh ? -1183753 : -6643532);
        browseRect = new Rect(blx, top - 4, blw, 17);

        if (!shots.isEmpty()) {
            String unit = showClips ? " clip" : " picture";
            String n = shots.size() + unit + (shots.size() == 1 ? "" : "s");
            // The count sits just left of the Browse button.
            ctx.method_51433(this.field_22793, n, browseRect.x() - field_22793.method_1727(n) - 8, top, Theme.alpha(-7696218, 150), false);
        }
        int gridTop = top + 24;
        if (shots.isEmpty()) {
            ctx.method_51433(this.field_22793, showClips ? "No clips found" : "Nothing in screenshots yet", x + 2, gridTop + 8, -7696218, false);
            ctx.method_51433(this.field_22793, showClips
                    ? "Looked in Videos, Medal, Captures and Desktop."
                    : "Press F2 in game and it turns up here.",
                x + 2, gridTop + 22, Theme.alpha(-7696218, 150), false);
            maxScroll = 0;
            return;
        }

        int gap = 8;
        // A minimum width, not a target: the width is filled by as many columns as actually fit.
        int cols = Math.max(1, (w + gap) / (MIN_TILE + gap));
        int tw = (w - gap * (cols - 1)) / cols;
        int th = Math.max(40, tw * 9 / 16);

        int rows = (shots.size() + cols - 1) / cols;
        int contentH = rows * (th + gap);
        maxScroll = Math.max(0, contentH - (bottom - gridTop));
        // The grid width or the number of tiles may have changed, so the target is clamped again
        // every frame.
        scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
        // This eases 35% of the way to the target per frame, then snaps once under half a pixel so
        // it settles exactly.
        scroll += (scrollTarget - scroll) * 0.35f;
        if (Math.abs(scrollTarget - scroll) < 0.5f) scroll = scrollTarget;

        Round.clipRows(ctx, x, gridTop, x + w, bottom);
        for (int i = 0; i < shots.size(); i++) {
            int tx = x + (i % cols) * (tw + gap);
            int ty = gridTop + (i / cols) * (th + gap) - (int) scroll;
            // Tiles wholly above or below the band are skipped. They also get no hit box.
            if (ty + th < gridTop || ty > bottom) continue;

            Path p = shots.get(i);
            boolean sel = p.equals(chosen);
            // Hover also requires the pointer inside the grid band. A tile clipped under the tabs
            // never lights up.
            boolean hov = mx >= tx && mx <= tx + tw && my >= ty && my <= ty + th && my >= gridTop && my <= bottom;
            Glass.tile(ctx, tx, ty, tw, th, 6, Glass.CARD, hov ? 620756991 : 352321535, hov ? 1f : 0f);

            StoryMedia.Picture pic = isClip(p) ? Clips.localThumbnail(p) : StoryMedia.thumbnail(p);
            if (pic != null) StoryMedia.fit(ctx, pic, tx + 2, ty + 2, tw - 4, th - 4);
            else ctx.method_25300(this.field_22793, "…", tx + tw / 2, ty + th / 2 - 4, Theme.alpha(-7696218, 120));

            // The selected tile is clearly marked.
            if (sel) Round.framed(ctx, tx, ty, tw, th, 6, 0, -4745994);
            else if (hov) Round.framed(ctx, tx, ty, tw, th, 6, 0, Theme.alpha(-4745994, 110));

            // Clicks are only wanted on the part that is visible.
            int hitTop = Math.max(ty, gridTop), hitEnd = Math.min(ty + th, bottom);
            // Hit boxes are cut to the visible band. A tile scrolled mostly out of view can only
            // be clicked where it shows.
            if (hitEnd > hitTop) tileHits.add(new Object[]{new Rect(tx, hitTop, tw, hitEnd - hitTop), p});
        }
        ctx.method_44380();
    }

    // -------- right: preview, caption, audience, post --------

    private void renderSide(class_332 ctx, int x, int top, int w, int bottom, int mx, int my) {
        Glass.tile(ctx, x, top, w, bottom - top, 12, Glass.WELL, 352321535);
        int inner = w - 24;
        int px = x + 12, py = top + 12;

        // -- the picture preview --
        int ph = Math.min(bottom - top - 160, inner * 9 / 16 + 30);
        ph = Math.max(70, ph);
        Round.rect(ctx, px, py, inner, ph, 6, 520752149);
        if (chosen == null) {
            ctx.method_25300(this.field_22793, "Pick a picture", px + inner / 2, py + ph / 2 - 4, -7696218);
        } else {
            // A clip plays here, running between the thumbs. A picture only ever shows itself.
            StoryMedia.Picture pic = isClip(chosen) ? previewFrame() : StoryMedia.thumbnail(chosen);
            if (pic == null) ctx.method_25300(this.field_22793, "Loading", px + inner / 2, py + ph / 2 - 4, Theme.alpha(-7696218, 150));
            else StoryMedia.fit(ctx, pic, px + 1, py + 1, inner - 2, ph - 2);
            if (!caption.isBlank()) {
                String shown = trim(caption, inner - 20);
                int cw = field_22793.method_1727(shown) + 16, cx = px + (inner - cw) / 2, cy = py + ph - 24;
                Round.rect(ctx, cx, cy, cw, 18, 6, Theme.alpha(-16777216, 150));
                ctx.method_25300(this.field_22793, shown, px + inner / 2, cy + 5, -1183753);
            }
        }
        Round.framed(ctx, px, py, inner, ph, 6, 0, 620756991);
        py += ph + 12;

        // -- trimming, shown only when there is a clip to trim --
        trimRect = new Rect(0, 0, 0, 0);
        if (chosen != null && isClip(chosen)) {
            double len = clipLength;
            String label = len <= 0 ? "Reading clip…"
                : String.format("%.1fs to %.1fs  (%.1fs, about %.0f MB)", trimA * len, trimB * len,
                    (trimB - trimA) * len, estimateMb());
            ctx.method_51433(this.field_22793, label, px, py, -6643532, false);
            py += 14;
            if (len > 0) {
                int trimH = 14;
                trimRect = new Rect(px, py, inner, trimH);
                Round.rect(ctx, px, py, inner, trimH, 4, 520752149);
                // Thumb positions are the trim fractions of the bar width. The fill is at least 2
                // wide, so a tiny selection still shows.
                int ax = px + Math.round(trimA * inner), bx = px + Math.round(trimB * inner);
                Round.rect(ctx, ax, py, Math.max(2, bx - ax), trimH, 4, Theme.alpha(-4745994, 120));
                Round.rect(ctx, ax - 2, py - 2, 5, trimH + 4, 2, -1183753);
                Round.rect(ctx, bx - 3, py - 2, 5, trimH + 4, 2, -1183753);
                py += trimH + 8;
                // The size warning wins over the length warning, because an over-cap clip cannot
                // be posted at all.
                if (overCap()) {
                    ctx.method_51433(this.field_22793, "Too big to post, shorten it", px, py,
                        Theme.alpha(-2073508, 230), false);
                    py += 12;
                } else if ((trimB - trimA) * len > 30.05) {
                    ctx.method_51433(this.field_22793, "Max 30s, the end will be cut", px, py,
                        Theme.alpha(-2056132, 220), false);
                    py += 12;
                }
            }
        }

        // -- caption --
        int fh = 22;
        captionRect = new Rect(px, py, inner, fh);
        Round.rect(ctx, px, py, inner, fh, 6, typingCaption ? Theme.alpha(-4745994, 45) : 520752149);
        String shown = caption.isEmpty() && !typingCaption ? "Add a caption…" : caption;
        if (typingCaption && Theme.caretOn()) shown = shown + "_";
        ctx.method_51433(this.field_22793, trim(shown, inner - 14), px + 8, py + 7,
            caption.isEmpty() && !typingCaption ? -7696218 : -1183753, false);
        py += fh + 12;

        // -- audience --
        int half = (inner - 8) / 2;
        friendsRect = new Rect(px, py, half, fh);
        publicRect = new Rect(px + half + 8, py, inner - half - 8, fh);
        pill(ctx, friendsRect, "Friends", !toPublic, mx, my);
        pill(ctx, publicRect, "Public", toPublic, mx, my);
        py += fh + 6;
        ctx.method_51433(this.field_22793,
            toPublic ? "Anyone on Aurora can see this." : "Only people you have added.",
            px, py, Theme.alpha(-7696218, 170), false);

        // -- post, anchored to the bottom --
        int bh = 26;
        postRect = new Rect(px, bottom - 12 - bh, inner, bh);
        boolean can = canPost();
        boolean hov = can && postRect.has(mx, my);
        Round.rect(ctx, postRect.x(), postRect.y(), inner, bh, 6, Theme.alpha(-4745994, can ? (hov ? 90 : 55) : 20));
        Round.framed(ctx, postRect.x(), postRect.y(), inner, bh, 6, 0, Theme.alpha(-4745994, can ? (hov ? 210 : 140) : 60));
        String plabel = !posting ? "Post story" : (stage == null ? "Posting…" : stage);
        ctx.method_25300(this.field_22793, plabel, postRect.x() + inner / 2, postRect.y() + (bh - 8) / 2,
            can ? -1183753 : Theme.alpha(-7696218, 150));

        // The error line sits just above the post button.
        if (problem != null) ctx.method_51433(this.field_22793, trim(problem, inner), px, postRect.y() - 12, -2069653, false);
    }

    /** One of the two audience buttons, the chosen one lifted and ringed in the accent. */
    private void pill(class_332 ctx, Rect r, String label, boolean on, int mx, int my) {
        boolean hov = r.has(mx, my);
        Glass.tile(ctx, r.x(), r.y(), r.w(), r.h(), 6, on ? Glass.CARD_ON : Glass.CARD, hov ? 620756991 : 352321535, hov ? 1f : 0f);
        if (on) Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 6, 0, Theme.alpha(-4745994, 170));
        ctx.method_25300(this.field_22793, label, r.x() + r.w() / 2, r.y() + (r.h() - 8) / 2, on ? -1183753 : (hov ? -1183753 : -6643532));
    }

    /**
     * Posting needs a pick, a measured length when it is a clip, no post already running, a size under
     * the cap and a signed-in Social.
     */
    private boolean canPost() {
        return chosen != null && (!isClip(chosen) || clipLength > 0) && !posting && !overCap() && Social.ready();
    }

    private String trim(String s, int max) {
        if (field_22793.method_1727(s) <= max) return s;
        // Room is kept for the ellipsis, so the shortened text plus "…" still fits max.
        return field_22793.method_27523(s, Math.max(0, max - field_22793.method_1727("…"))) + "…";
    }

    // -------- input --------

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        // These boxes come from the last drawn frame, and fixed controls are checked before the
        // grid.
        if (backRect.has(mx, my)) { method_25419(); return true; }
        if (captionRect.has(mx, my)) { typingCaption = true; return true; }
        if (friendsRect.has(mx, my)) { toPublic = false; return true; }
        if (publicRect.has(mx, my)) { toPublic = true; return true; }
        if (postRect.has(mx, my)) { submit(); return true; }
        if (browseRect.has(mx, my)) { browse(); return true; }

        // The two thumbs. Whichever is nearer gets the grab.
        if (!posting && trimRect.has(mx, my)) {
            float t = at(mx);
            // The nearer thumb takes the grab. A tie goes to the start thumb.
            dragEnd = Math.abs(t - trimA) <= Math.abs(t - trimB) ? 1 : 2;
            setTrim(mx);
            return true;
        }

        for (int i = 0; i < tabHits.length; i++) {
            if (tabHits[i].has(mx, my)) {
                boolean want = i == 1;
                if (want != showClips) { showClips = want; reload(); }
                return true;
            }
        }
        for (Object[] hit : tileHits) {
            // A new pick clears the last error and measures the file again, which also resets the
            // thumbs.
            if (((Rect) hit[0]).has(mx, my)) { chosen = (Path) hit[1]; problem = null; measure(); return true; }
        }

        // A click anywhere else ends caption typing.
        typingCaption = false;
        return super.method_25402(click, doubled);
    }

    private void submit() {
        if (!canPost()) return;
        posting = true;
        stage = null;
        problem = null;
        typingCaption = false;
        // A clip is cut to the trimmed part first, and that cut is what posts.
        Path image = chosen;
        final String aud = toPublic ? "public" : "friends";
        // posting is cleared even if the window was left, so the state never stays stuck. Only a
        // success closes the screen.
        Consumer<String> after = err -> {
            posting = false;
            stage = null;
            // The player may have left the window while this was travelling, so look first.
            if (field_22787 == null || field_22787.field_1755 != this) return;
            problem = err;
            if (err == null) method_25419();
        };
        if (isClip(image)) {
            // Start and span are fixed here, so moving thumbs after this does not change what is
            // cut.
            double from = trimA * clipLength;
            double span = Math.max(0.5, (trimB - trimA) * clipLength);
            stage = "Cutting…";
            Clips.remux(image, from, span, cut -> {
                if (cut == null) {
                    posting = false;
                    // Clearing posting brings back "Post story", so the stale "Cutting…" stage is
                    // not shown.
                    if (field_22787 != null && field_22787.field_1755 == this) problem = "Could not cut that clip";
                    return;
                }
                stage = String.format("Uploading %.0f MB…", cut.toFile().length() / 1048576.0);
                // Times are relative to the cut file, which already starts at the chosen point.
                Stories.postClip(cut, caption.trim(), aud, 0.0, span, after);
            });
        } else Stories.post(image, caption.trim(), aud, 1, after);
    }

    /** Where along the clip a horizontal point sits, 0 to 1. */
    private float at(double mx) {
        // With no clip shown, trimRect is empty. Returning 0 avoids dividing by a zero width.
        if (trimRect.w() <= 0) return 0;
        return Math.max(0, Math.min(1, (float) ((mx - trimRect.x()) / trimRect.w())));
    }

    private void setTrim(double mx) {
        if (dragEnd == 0) return;
        float t = at(mx);
        // One percent of the clip, so 0.6s on a 60s clip.
        float gap = 0.01f;  // the thumbs cannot cross, or the cut runs backwards
        if (dragEnd == 1) trimA = Math.min(t, trimB - gap);
        else trimB = Math.max(t, trimA + gap);
        // This keeps both thumbs inside 0..1 after the gap is applied.
        trimA = Math.max(0, trimA);
        trimB = Math.min(1, trimB);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (dragEnd != 0) { setTrim(v(click.comp_4798())); return true; }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Releasing ends any drag. The next frame rebuilds the preview at the new trim.
        dragEnd = 0;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mx, double my, double horiz, double vert) {
        // Each wheel notch moves 24 units, clamped to the grid's range. Drawing eases toward it.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) vert * 24f));
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!input.method_74227()) return super.method_25400(input);
        // The cap counts chars. Typing past 200 is dropped, not truncated.
        if (typingCaption && caption.length() < MAX_CAPTION) { caption = caption + input.method_74226(); return true; }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (typingCaption) {
            // Copy and paste work in the caption field.
            if (Clip.isPaste(input.comp_4795(), input.comp_4797())) { caption = Clip.paste(caption, MAX_CAPTION); return true; }
            if (Clip.isCopy(input.comp_4795(), input.comp_4797())) { Clip.copy(caption); return true; }
            switch (input.comp_4795()) {
                // Escape while typing only leaves the field. A second Escape closes the screen.
                case GLFW.GLFW_KEY_ESCAPE -> { typingCaption = false; return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { typingCaption = false; return true; }
                case GLFW.GLFW_KEY_BACKSPACE -> { if (!caption.isEmpty()) caption = caption.substring(0, caption.length() - 1); return true; }
                default -> { }
            }
        }
        // Escape goes back to the screen this was opened from.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(input);
    }

    @Override public void method_25419() {
        // The running clip player is released before returning to the parent screen.
        closePreview();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override public void method_25432() {
        // Also covers the screen being replaced without going through close.
        closePreview();
        super.method_25432();
    }
}

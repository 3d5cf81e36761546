package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.music.NowPlaying;
import dev.weldera.aurora.music.SmtcClient;
import dev.weldera.aurora.render.AaRoundRect;
import dev.weldera.aurora.util.KeyUtil;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class MusicPlayerModule extends dev.weldera.aurora.module.Module implements DraggableHud {

    public static MusicPlayerModule get() { return instance; }
    private static MusicPlayerModule instance;

    private static final class_2960 ART_ID = class_2960.method_60655("aurora", "album_art");
    /**
     * The offsets below (text at +7, +13 and +18, bar at h - 8) are laid out for this height.
     */
    private static final int PANEL_H = 44;

    private final KeybindSetting playPauseKey = new KeybindSetting("Play / Pause", -1);
    private final KeybindSetting nextKey = new KeybindSetting("Next track", -1);
    private final KeybindSetting prevKey = new KeybindSetting("Previous track", -1);
    private final BooleanSetting albumArt = new BooleanSetting("Album Art", true);
    // The panel background can be turned off to leave just the album art and text.
    private final BooleanSetting background = new BooleanSetting("Background", true);
    // Draws a progress bar along the bottom of the panel.
    private final BooleanSetting showProgress = new BooleanSetting("Progress Bar", true);
    private final ColorSetting accent = new ColorSetting("Accent", 0xFFFFFFFF, false);
    // Panel width in pixels.
    private final NumberSetting width = new NumberSetting("Width", 120.0, 260.0, 175.0, 5.0);

    // Panel look.
    private static final int RADIUS = 9;
    private static final int PANEL_BG = 0x640C0C0C;
    private static final int ARTIST_COL = 0x91FFFFFF;
    private static final int BAR_BG = 0x41FFFFFF;
    /** Subtitle and time readout render at this scale. */
    private static final float SMALL = 0.75f;

    private int hudX = 4, hudY = 40;
    private int[] lastBounds = {4, 40, 0, 0};

    // album-art texture
    private class_1043 artTexture;
    private String artTrackId; // resource key of the uploaded art, null when none
    private int artW = 64, artH = 64;

    // Eased 0..1 fill for the progress bar, so the bar glides instead of jumping.
    private float easedFrac = 0f;

    // media-key edge detection
    private boolean ppDown, nextDown, prevDown;

    public MusicPlayerModule() {
        super("Music Player", "Now playing panel", Category.HUD, false);
        instance = this;
        addSettings(playPauseKey, nextKey, prevKey, albumArt, background, showProgress, accent, width);
        // Look first, then the command keybinds.
        albumArt.tab("Display");
        background.tab("Display");
        showProgress.tab("Display");
        accent.tab("Display");
        width.tab("Display");
        playPauseKey.tab("Controls");
        nextKey.tab("Controls");
        prevKey.tab("Controls");
    }

    @Override
    public void onEnable() {
        // The media client runs only while the module is enabled.
        SmtcClient.start();
    }

    @Override
    public void onDisable() {
        SmtcClient.stop();
    }

    @Override
    public void onTick() {
        // Global input — fire only while no screen (menu/chat) is open.
        boolean inGame = class_310.method_1551().field_1755 == null;
        ppDown = edge(playPauseKey.getKey(), inGame, ppDown, "playpause");
        nextDown = edge(nextKey.getKey(), inGame, nextDown, "next");
        prevDown = edge(prevKey.getKey(), inGame, prevDown, "previous");
    }

    /**
     * Returns the current pressed state, which the caller stores as prev. The action fires once on
     * the tick the key goes down, not while it is held. A key of -1 never counts as pressed. While
     * a screen is open, now is false, so a key held through closing the screen fires on the first
     * tick after.
     */
    private static boolean edge(int key, boolean inGame, boolean prev, String action) {
        boolean now = inGame && key != -1 && KeyUtil.isKeyPressedInGame(key);
        if (now && !prev) SmtcClient.control(action);
        return now;
    }

    @Override
    public void onHudRender(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            // Zero-size bounds while hidden, so nothing is hit-tested at the panel's spot.
            lastBounds = new int[]{hudX, hudY, 0, 0};
            return;
        }
        // Install any album art that arrived since the last frame.
        uploadPendingArt();

        class_327 font = mc.field_1772;
        NowPlaying t = SmtcClient.getTrack();
        int w = (int) width.getValue();
        int h = PANEL_H;
        int pad = 6;
        int art = 32;
        // Art is drawn only when the toggle is on and an upload has succeeded.
        boolean hasArt = albumArt.getValue() && artTrackId != null;

        if (background.getValue()) {
            AaRoundRect.draw(ctx, hudX, hudY, w, h, RADIUS, PANEL_BG);
        }

        // Left: rounded album art, aligned with the title/artist block (both keep the left padding).
        if (hasArt) {
            // Draws the full artW×artH texture into a 32×32 square.
            ctx.method_25302(class_10799.field_56883, ART_ID, hudX + pad, hudY + pad, 0.0F, 0.0F, art, art, artW, artH, artW, artH);
        }

        // Example with hudX 4, width 175 and art shown: textX = 4+6+32+6 = 48, textR = 173, textW
        // = 125.
        int textX = hudX + pad + (hasArt ? art + 6 : 0);
        int textR = hudX + w - pad;
        int textW = Math.max(10, textR - textX);

        if (t == null) {
            String msg = SmtcClient.getStatus();
            ctx.method_25303(font, trim(font, msg, textW), textX, hudY + 13, 0xFFBBBBBB);
        } else {
            String title = (t.title() == null || t.title().isBlank()) ? "Unknown" : t.title();
            String artist = (t.artist() == null || t.artist().isBlank()) ? "—" : t.artist();

            ctx.method_25303(font, trim(font, title, textW), textX, hudY + 7, 0xFFFFFFFF);

            // Elapsed / total time, shown right of the artist when the duration is known.
            String time = fmt(t.progressNow()) + " / " + fmt(t.durationMs());
            // Width in screen pixels, measured at full size and reduced by SMALL.
            int timeW = (int) (font.method_1727(time) * SMALL);
            // Artist shrinks to leave room for the timer, so a long name can't collide.
            int artistW = Math.max(10, textW - timeW - 4);
            // The subtitle line is drawn scaled down by SMALL.
            ctx.method_51448().pushMatrix();
            ctx.method_51448().scale(SMALL, SMALL);
            // Positions are divided by SMALL because the matrix is scaled. For example, hudY 40
            // gives round(58/0.75) = 77, which lands back near y 58 on screen.
            int sy = Math.round((hudY + 18) / SMALL);
            // The width limit is also divided by SMALL so that trim measures in unscaled font
            // units.
            ctx.method_25303(font, trim(font, artist, (int) (artistW / SMALL)), Math.round(textX / SMALL), sy, ARTIST_COL);
            if (t.durationMs() > 0) {
                ctx.method_25303(font, time, Math.round((textR - timeW) / SMALL), sy, ARTIST_COL);
            }
            // Must pair with pushMatrix above, or the scale leaks into later drawing.
            ctx.method_51448().popMatrix();

            // Progress bar, pinned across the inner bottom edge.
            if (showProgress.getValue()) {
                // With h = 44 the bar runs from hudY+36 to hudY+39, ending 5 px above the panel's
                // bottom.
                int barY = hudY + h - 5 - 3;
                int barW = textR - textX;
                // The floor of 1 avoids dividing by zero when the duration is 0. Any positive
                // progress then clamps to a full bar.
                long dur = Math.max(1, t.durationMs());
                float target = Math.min(1f, Math.max(0f, (float) t.progressNow() / dur));
                // A big jump (seek, or a new track resetting to 0) snaps instead of gliding backwards.
                if (Math.abs(target - easedFrac) > 0.25f) easedFrac = target;
                else easedFrac += (target - easedFrac) * 0.25f;
                ctx.method_25294(textX, barY, textX + barW, barY + 3, BAR_BG);
                // The accent's RGB is forced fully opaque, whatever alpha the colour setting
                // holds.
                ctx.method_25294(textX, barY, textX + Math.round(barW * easedFrac), barY + 3, 0xFF000000 | accent.getRGB());
            }
        }

        lastBounds = new int[]{hudX, hudY, w, h};
    }

    /** Picks up a newly arrived art upload (if any) and installs it as the blitted texture. */
    private void uploadPendingArt() {
        SmtcClient.Art pending = SmtcClient.takePendingArt();
        // A null result means nothing new arrived, so the current art stays.
        if (pending == null) return;
        byte[] bytes = pending.bytes();
        String id = pending.key();
        try {
            class_1011 img = class_1011.method_49277(bytes);
            // The corner radius scales with image width at 6 per 32 px, so a 64-px image gets 12.
            AaRoundRect.roundCorners(img, 6 * (img.method_4307() / 32f));
            artW = img.method_4307();
            artH = img.method_4323();
            class_310 mc = class_310.method_1551();
            if (artTexture != null) mc.method_1531().method_4615(ART_ID);
            artTexture = new class_1043(() -> "aurora/album_art", img);
            artTexture.method_4524();
            mc.method_1531().method_4616(ART_ID, artTexture);
            // Set only after the texture is registered. Any exception above leaves the previous
            // art and id in place and skips markArtLoaded.
            artTrackId = id;
            SmtcClient.markArtLoaded(id);
        } catch (Exception ignored) {}
    }

    /**
     * Negative values show as 0:00. Minutes are not wrapped into hours: 125000 gives "2:05" and
     * 3725000 gives "62:05".
     */
    private static String fmt(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long m = s / 60;
        s %= 60;
        return m + ":" + String.format("%02d", s);
    }

    /** Truncate to fit the pixel width, appending an ellipsis. */
    private static String trim(class_327 font, String s, int maxW) {
        // Text that fits is returned unchanged. Otherwise characters are kept while they and the
        // ellipsis still fit, so a very small maxW yields just "…".
        if (font.method_1727(s) <= maxW) return s;
        String ellipsis = "…";
        int ew = font.method_1727(ellipsis);
        StringBuilder out = new StringBuilder();
        int w = 0;
        for (char c : s.toCharArray()) {
            int cw = font.method_1727(String.valueOf(c));
            if (w + cw + ew > maxW) break;
            out.append(c);
            w += cw;
        }
        return out + ellipsis;
    }

    @Override
    public void writeExtra(JsonObject obj) {
        // These keys differ from the ones Keystrokes uses ("hudX"/"hudY"), so the two positions
        // are stored separately.
        obj.addProperty("musicX", hudX);
        obj.addProperty("musicY", hudY);
    }

    @Override
    public void readExtra(JsonObject obj) {
        if (obj.has("musicX")) hudX = obj.get("musicX").getAsInt();
        if (obj.has("musicY")) hudY = obj.get("musicY").getAsInt();
    }

    @Override
    public int getHudX() {
        return hudX;
    }

    @Override
    public int getHudY() {
        return hudY;
    }

    @Override
    public void setHudPos(int x, int y) {
        hudX = x;
        hudY = y;
    }

    @Override
    public int[] getLastBounds() {
        return lastBounds;
    }
}

/*
 * Holds the GUI's shared colours as packed 0xAARRGGBB ints, plus spacing steps, corner radii and
 * the main panel size limits. The static helpers fit the panel to the current HudScale size, blend
 * colours or replace their alpha, and give every text field one common caret blink phase. The
 * class cannot be instantiated.
 */
package dev.weldera.aurora.gui;

/** shared colours, spacing and panel sizing for the GUI */
public final class Theme {
    private Theme() {}

    /**
     * The top byte of each colour is alpha, so SCRIM's 0x33 (51 of 255) is about 20% opacity,
     * while 0xFF colours are fully opaque.
     */
    public static final int SCRIM      = 0x33070912;
    public static final int WINDOW     = 0x9E10131F;
    public static final int SIDEBAR    = 0x520B0D16;
    public static final int CARD       = 0x14FFFFFF;
    public static final int CARD_HOVER = 0x24FFFFFF;
    public static final int SEARCH_BG  = 0x1F0A0C15;
    public static final int DIVIDER    = 0x14FFFFFF;
    public static final int SHEEN      = 0x14FFFFFF;
    public static final int GLASS_EDGE = 0x24FFFFFF;
    public static final int BADGE      = 0xFF262A3C;

    public static final int ACCENT      = 0xFFB794F6;
    public static final int ACCENT_2    = 0xFF9F7AEA;
    public static final int ACCENT_DIM  = 0x33B794F6;
    public static final int ACCENT_GLOW = 0x22B794F6;

    public static final int TEXT      = 0xFFEDEFF7;
    public static final int TEXT_SUB  = 0xFF9AA0B4;
    public static final int TEXT_MUTE = 0xFF8A90A6;

    public static final int TOGGLE_OFF = 0xFF666D88;
    public static final int KNOB       = 0xFFEDEFF7;

    public static final int SP_XS = 4, SP_SM = 8, SP_MD = 12, SP_LG = 16;
    public static final int R_CTRL = 6, R_CARD = 12, R_PANEL = 12;

    /** panel size clamped to the live screen */
    private static final int WIN_PREF_W = 760, WIN_PREF_H = 460;
    private static final int WIN_MIN_W  = 560, WIN_MIN_H  = 320;
    private static final int WIN_MARGIN = 24;

    public static int winW() {
        // avail leaves a 24 px margin on each side. The preferred width is raised to at least the
        // minimum, and avail caps it last, so avail wins over the minimum. Width 1000 gives 760,
        // width 700 gives 652, and width 500 gives avail 452, then max(560, 452) = 560, then
        // min(452, 560) = 452.
        int avail = HudScale.width() - 2 * WIN_MARGIN;
        return Math.min(avail, Math.max(WIN_MIN_W, Math.min(WIN_PREF_W, avail)));
    }

    public static int winH() {
        // Same clamp as winW with 460 and 320. For example, height 300 gives avail 252, and the
        // result is 252.
        int avail = HudScale.height() - 2 * WIN_MARGIN;
        return Math.min(avail, Math.max(WIN_MIN_H, Math.min(WIN_PREF_H, avail)));
    }

    public static int mix(int a, int b, float t) {
        // t is clamped to [0, 1], and each channel is interpolated and rounded separately. At t =
        // 0.5, 0xFF000000 and 0xFFFFFFFF give 127.5, which rounds to 128 per channel, so the
        // result is 0xFF808080.
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }

    public static int alpha(int argb, int a) {
        // The requested alpha is clamped to 0..255 and the RGB bits are kept. For example,
        // alpha(TEXT, 300) gives 0xFFEDEFF7.
        return (Math.min(255, Math.max(0, a)) << 24) | (argb & 0x00FFFFFF);
    }

    /** shared blink phase for a blinking text caret (~500ms) */
    static boolean caretOn() {
        // The phase comes from the wall clock rather than per-field state, so every caret flips
        // together: on for 500 ms, then off for 500 ms.
        return (System.currentTimeMillis() / 500L) % 2 == 0L;
    }

}

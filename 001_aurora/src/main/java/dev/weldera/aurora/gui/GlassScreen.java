package dev.weldera.aurora.gui;

/**
 * Marker for Aurora's own glass-backed screens.
 */
public interface GlassScreen {

    /**
     * Optional ground rect as [x, y, w, h, radius] in real pixels; null when
     * the screen provides none.
     */
    default int[] glassGround() { return null; }

    /** A {@code w x h} panel centred on the screen, in real pixels. */
    static int[] centred(int w, int h, int rad) {
        // The offset is halved with integer division before scaling: a width of 427 and w 200 give
        // 113, which is 339 at factor 3.
        float factor = HudScale.factor();
        int virtWidth = HudScale.width();
        int virtHeight = HudScale.height();
        return new int[] {
            Math.round(((virtWidth - w) / 2) * factor),
            Math.round(((virtHeight - h) / 2) * factor),
            Math.round(w * factor),
            Math.round(h * factor),
            Math.round(rad * factor)
        };
    }
}

package dev.weldera.aurora.gui;

import net.minecraft.class_332;

/**
 * Entrance animation for windowed screens.
 *
 * Two different motions:
 *  - OPENING: a quick settle (slight scale-up around the window centre).
 *  - SWITCHING, armed by markSwitch: a sideways push in the direction of
 *    travel.
 *
 * Whether the screen being drawn is a switch or a fresh open is carried by
 * a one-shot flag armed by markSwitch and claimed by the next begin() call
 * that sees a new open time.
 *
 * Mouse input always works; only what is drawn eases in.
 */
public final class Chrome {
    private Chrome() {}

    private static final float OPEN_NANOS = 320_000_000f;
    private static final float SWITCH_NANOS = 260_000_000f;
    private static final float SWITCH_TRAVEL = 16f;          // gui-px shove sideways

    private static boolean pendingSwitch;
    private static int pendingDir;
    /**
     * -1 so that the first begin call classifies its screen.
     */
    private static long classifiedFor = -1;
    private static boolean isSwitch;
    private static int dir;
    private static float ease = 1f;

    /** 0→1 progress of the current switch entrance (1 once settled or when not a switch). */
    public static float switchEase() { return isSwitch ? ease : 1f; }

    /** Arms the next screen's entrance: a directional push. */
    public static void markSwitch(int slotDelta) {
        pendingSwitch = true;
        // Only the sign is kept, so the push distance does not depend on how far apart the slots
        // are.
        pendingDir = Integer.signum(slotDelta);
    }

    /**
     * Applies this frame's entrance transform. Returns true when a pose was
     * pushed and end() must be called afterwards.
     */
    public static boolean begin(class_332 ctx, long openedAt,
                                int winX, int winY, int w, int h) {
        // Runs once per new open time. It consumes any armed switch and clears it, so later opens
        // are plain again.
        if (openedAt != classifiedFor) {
            classifiedFor = openedAt;
            isSwitch = pendingSwitch;
            dir = pendingDir;
            pendingSwitch = false;
            pendingDir = 0;
        }
        float span = isSwitch ? SWITCH_NANOS : OPEN_NANOS;
        float t = Math.min(1f, (System.nanoTime() - openedAt) / span);
        // Nothing is pushed once settled, and the caller must pass this result to end.
        if (t >= 1f) {
            ease = 1f;
            return false;
        }
        float e = Anim.outCubic(t);
        ease = e;
        ctx.method_51448().pushMatrix();
        if (isSwitch) {
            // Slides from 16px off in the direction of travel back to 0. A direction of 0 gives no
            // offset.
            ctx.method_51448().translate(dir * SWITCH_TRAVEL * (1f - e), 0f);
        } else {
            // Grows from 0.92 to 1, wrapped in translates so the window centre stays put.
            float s = 0.920f + 0.080f * e;
            float cx = winX + w / 2f, cy = winY + h / 2f;
            ctx.method_51448().translate(cx, cy);
            ctx.method_51448().scale(s, s);
            ctx.method_51448().translate(-cx, -cy);
        }
        return true;
    }

    public static void end(class_332 ctx, boolean pushed) {
        if (pushed) ctx.method_51448().popMatrix();
    }
}

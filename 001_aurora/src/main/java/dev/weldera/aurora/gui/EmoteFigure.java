package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Emotes;

import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * A small stick figure drawn to a 2D context, so the wheel can show what each emote *is*
 * rather than only its name. Driven by {@link Emotes#pose} itself, so every emote gets a
 * preview without drawing code of its own.
 *
 * <p>It is a miniature: a head, a body column, two arms and two legs, not the full rig.
 */
public final class EmoteFigure {
    /**
     * Only static draw methods; never instantiated.
     */
    private EmoteFigure() { }

    public static void draw(class_332 ctx, int cx, int cy, String id, int col) {
        draw(ctx, cx, cy, id, col, 1f, 0f);
    }

    /**
     * @param scale 1 is the little wheel-slot figure; larger values draw it bigger.
     * @param yaw   turn about the vertical axis, radians. Window-space has no depth, so the turn
     *              works by foreshortening: the head width goes with |cos yaw| and the limbs pick
     *              up a bit of depth as they swing.
     */
    public static void draw(class_332 ctx, int cx, int cy, String id, int col, float scale, float yaw) {
        // Looping clock in seconds.
        float t = (System.currentTimeMillis() % 600000L) / 1000f;
        // Same 44-float pose vector the editor holds. Entries can be NaN for an unset joint, which
        // ang reads as 0.
        float[] p = new float[44];
        Emotes.pose(id, t, p);

        final float cy_ = class_3532.method_15362(yaw);   // 1 facing us .. 0 in profile
        final float sy_ = class_3532.method_15374(yaw);   // how far the depth axis juts out
        // Never below 1, so a figure drawn under scale 1 still gets visible strokes.
        final int thick = Math.max(1, Math.round(scale));

        float bodyPitch = ang(p, 3) + ang(p, 18); // hip fold tips the body too
        // Index 19 is "Sink" in the editor and lowers the whole figure: a sink of 10 at scale 1
        // moves it down 11 px.
        cy += Math.round(ang(p, 19) * 1.1F * scale);

        // Head: a compact box that tips with the body.
        int headY = cy - Math.round((9f - 6f * class_3532.method_15374(bodyPitch)) * scale);
        int hr = Math.max(2, Math.round(4f * scale));
        // The head narrows with |cos yaw| but is floored at 0.45 and 2 px. In profile at scale 1:
        // round(4 * 0.45) = 2.
        int hw = Math.max(2, Math.round(4f * scale * Math.max(0.45F, Math.abs(cy_))));
        ctx.method_25294(cx - hw, headY - hr, cx + hw, headY + hr, col);

        // Body: a column from the shoulders down, shortened as the body pitches forward.
        int hipY = cy + Math.round((2f + 16f * class_3532.method_15362(bodyPitch)) * scale);
        seg(ctx, cx, cy - Math.round(2f * scale), cx, hipY, col, thick);

        // One pass per side: arm from the shoulder, then leg from the hip.
        for (int side = -1; side <= 1; side += 2) {
            int slot = side < 0 ? 6 : 9; // right / left arm
            float ap = ang(p, slot);
            float ar = p[slot + 2];                      // roll: 0 hangs, + outward on the right arm, - on the left
            // Roll is read directly, not through ang, so NaN is mapped here; 0 means the arm
            // hangs.
            if (Float.isNaN(ar)) ar = 0;
            // Sideways reach from the roll, downward reach from roll and pitch, depth from the pitch.
            float dx = side * 0.28F - class_3532.method_15374(ar);
            float dy = class_3532.method_15362(ar) * class_3532.method_15362(ap);
            float dz = class_3532.method_15374(ap) * 0.8F;
            // The shoulder offset shrinks with cos yaw, so in profile both arms start at the body
            // column.
            int ax = cx + Math.round(side * 5 * scale * cy_);
            int ex = ax + Math.round((dx * cy_ + dz * sy_) * 13 * scale);
            int ey = cy + Math.round(dy * 13 * scale);
            seg(ctx, ax, cy, ex, ey, col, thick);
            ctx.method_25294(ex - thick, ey - thick, ex + thick + 1, ey + thick + 1, col); // hand

            // Leg, folded back by the knee squat.
            int lslot = side < 0 ? 12 : 15;
            // The knee squat (index 20) folds both legs back by 0.9 of its value.
            float lp = ang(p, lslot) - ang(p, 20) * 0.9F;
            int lx = cx + Math.round(side * 3 * scale * cy_);
            // A strongly raised leg is pushed outward on its own side.
            float ldx = Math.abs(lp) > 0.6F ? side * Math.abs(class_3532.method_15374(lp)) : class_3532.method_15374(lp);
            float ldz = class_3532.method_15374(lp) * 0.8F;
            int lex = lx + Math.round((ldx * cy_ + ldz * sy_) * 8 * scale) + side; // nudge the foot out past the leg
            int ley = hipY + Math.round(class_3532.method_15362(lp) * 12 * scale);
            seg(ctx, lx, hipY, lex, ley, col, thick);
            ctx.method_25294(lex - thick, ley - thick, lex + thick + 1, ley + thick + 1, col);
        }
    }

    /**
     * NaN marks an unset joint and is read as rest (0).
     */
    private static float ang(float[] p, int at) {
        return Float.isNaN(p[at]) ? 0F : p[at];
    }

    private static void seg(class_332 ctx, int x0, int y0, int x1, int y1, int col, int thick) {
        // At least 7 steps, so steps is never zero and the divisions below always have a divisor.
        // A 20 by 10 segment gets 15 steps, one stamp per ~2 px.
        int steps = Math.max(7, (Math.abs(x1 - x0) + Math.abs(y1 - y0)) / 2);
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / steps;
            int py = y0 + (y1 - y0) * i / steps;
            ctx.method_25294(px - thick, py - thick, px + thick, py + thick, col);
        }
    }
}

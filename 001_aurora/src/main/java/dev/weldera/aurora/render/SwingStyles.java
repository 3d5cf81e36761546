/*
 * Replaces the first-person swing pose of one arm by pushing translations and rotations onto the
 * given matrix stack, with the preset chosen by HandTweaksModule. Both overloads share one path:
 * read the style, check the arm against the player, derive three curves r, frac and v from the
 * progress, then apply a preset or the nine-value custom array. Each false result is returned
 * before anything is pushed, so false always means the stack was left unchanged.
 */
package dev.weldera.aurora.render;

import dev.weldera.aurora.module.modules.HandTweaksModule;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Alternative first-person swing animations for the main arm, selected by
 * {@link HandTweaksModule#style()}.
 */
public final class SwingStyles {
    private SwingStyles() {
    }

    /**
     * x is multiplied by side, so the left hand mirrors the right.
     */
    private static void hand(class_4587 matrices, int side) {
        // move to the resting held-item hand position
        matrices.method_46416(side * 0.56f, -0.52f, -0.72f);
    }

    /**
     * Applies the selected swing style to the main arm at {@code swingProgress};
     * {@code side} is +1 right / -1 left. Returns false when nothing was applied
     * (caller leaves the pose untouched).
     */
    public static boolean apply(class_4587 matrices, int side, class_1306 arm,
            float swingProgress) {
        return apply(matrices, side, arm, swingProgress, false);
    }

    /**
     * {@code placeHand}: move to the resting hand position before applying
     * the swing.
     */
    public static boolean apply(class_4587 matrices, int side, class_1306 arm,
            float swingProgress, boolean placeHand) {
        // Normal means the caller's own pose applies, so nothing is pushed.
        HandTweaksModule.Style style = HandTweaksModule.style();
        if (style == HandTweaksModule.Style.Normal) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        // Only the arm equal to the player's method_6068 result is changed; with no player,
        // nothing is changed.
        if (mc.field_1724 == null || arm != mc.field_1724.method_6068()) {
            return false;
        }
        float s = swingProgress;
        // r, frac and v are one function applied to differently shaped progress values; each
        // preset mixes them to time its motion.
        float r = class_3532.method_15374(class_3532.method_15355(s) * (float) Math.PI);
        float frac = class_3532.method_15374(s * s * (float) Math.PI);
        float v = class_3532.method_15374(s * (float) Math.PI);

        switch (style) {
            case Smooth -> {
                if (placeHand) {
                    hand(matrices, side);
                }
                // the hand curves forward and drifts inward with a soft arc
                // that peaks mid-swing and settles
                matrices.method_46416(-0.26F * side * v,
                        0.10F * class_3532.method_15374(s * 6.2831855F),
                        -0.14F * v);
                matrices.method_22907(class_7833.field_40716
                        .rotationDegrees(side * (45.0F - 12.0F * v)));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(side * -14.0F * v));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-52.0F * v));
                // Turns back by 45 degrees about the same axis as the first turn; when v is 0 the
                // two turns cancel.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(side * -45.0F));
            }
            case Swipe -> {
                if (placeHand) {
                    hand(matrices, side);
                }
                // lateral cut: sweep outward then back in
                matrices.method_46416(0.50F * side * r,
                        0.05F * class_3532.method_15374(class_3532.method_15355(s) * 6.2831855F),
                        -0.16F * v);
                matrices.method_22907(class_7833.field_40716
                        .rotationDegrees(side * (45.0F + 85.0F * r)));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(side * 45.0F * r));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-30.0F * r - 14.0F * frac));
                // Undoes the 45 degree base turn in the same way as Smooth.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(side * -45.0F));
            }
            case Stab -> {
                if (placeHand) {
                    hand(matrices, side);
                }
                // forward jab that then retracts
                matrices.method_46416(-0.06F * side * r, -0.05F * r, -0.45F * r);
                matrices.method_22907(class_7833.field_40716
                        .rotationDegrees(side * -12.0F * r));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(side * -8.0F * r));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(-60.0F * r));
            }
            case Custom -> {
                // c[0..2] translate with x mirrored by side, c[3..5] rotate by fixed degrees, and
                // c[6..8] rotate by degrees scaled by r. Yaw and roll are mirrored by side; pitch
                // is not.
                double[] c = HandTweaksModule.customSwing();
                // Checked before placeHand, so a false return still leaves the stack untouched.
                if (c == null) {
                    return false;
                }
                if (placeHand) {
                    hand(matrices, side);
                }
                // [translate x,y,z | rotate pitch,yaw,roll | swing-scaled pitch,yaw,roll]
                matrices.method_46416((float) side * (float) c[0], (float) c[1], (float) c[2]);
                // A zero entry pushes no rotation at all.
                if (c[3] != 0) {
                    matrices.method_22907(class_7833.field_40714.rotationDegrees((float) c[3]));
                }
                if (c[4] != 0) {
                    matrices.method_22907(class_7833.field_40716.rotationDegrees((float) side * (float) c[4]));
                }
                if (c[5] != 0) {
                    matrices.method_22907(class_7833.field_40718.rotationDegrees((float) side * (float) c[5]));
                }
                if (c[6] != 0) {
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(r * (float) c[6]));
                }
                if (c[7] != 0) {
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(r * side * (float) c[7]));
                }
                if (c[8] != 0) {
                    matrices.method_22907(class_7833.field_40718.rotationDegrees(r * side * (float) c[8]));
                }
            }
            // Any other style pushes nothing and reports false.
            default -> {
                return false;
            }
        }
        return true;
    }
}

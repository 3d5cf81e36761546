package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.weldera.aurora.render.SwingStyles;

import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Applies the selected combat-swing PoseStack style, or falls back to vanilla. */
@Mixin(class_759.class)
public abstract class HeldItemSwingMixin {

    /**
     * These X and Z values must match the hand offset already applied, or undoing it leaves the
     * item displaced.
     */
    @Unique private static final float AURORA$HAND_X = 0.56F;
    @Unique private static final float AURORA$HAND_Z = 0.72F;

    /**
     * Ordinal 2 selects the third method_65816 call in method_3228.
     */
    @WrapOperation(
        method = "method_3228",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_65816(FLnet/minecraft/class_4587;ILnet/minecraft/class_1306;)V", ordinal = 2)
    )
    private void aurora$swingStyle(
        class_759 self, float swingProgress, class_4587 matrices, int side, class_1306 arm,
        Operation<Void> original,
        @Local(ordinal = 3, argsOnly = true) float equipProgress
    ) {
        // field_6183 gives +1 and the other arm gives -1, mirroring the X offset.
        int sign = arm == class_1306.field_6183 ? 1 : -1;
        // This gives -0.52 at equipProgress 0 and -1.12 at 1.
        float baseY = -0.52F + equipProgress * -0.6F;
        // undo the vanilla hand offset so the style works from the arm origin
        matrices.method_46416(-sign * AURORA$HAND_X, -baseY, AURORA$HAND_Z);
        // A true result means the style handled the swing; the offset stays undone and the vanilla
        // swing never runs.
        if (SwingStyles.apply(matrices, side, arm, swingProgress, true)) return;
        // no style applied: restore the offset and run the vanilla swing
        matrices.method_46416(sign * AURORA$HAND_X, baseY, -AURORA$HAND_Z);
        original.call(self, swingProgress, matrices, side, arm);
    }
}

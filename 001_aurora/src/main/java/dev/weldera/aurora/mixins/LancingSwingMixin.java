package dev.weldera.aurora.mixins;

import dev.weldera.aurora.render.SwingStyles;

import net.minecraft.class_12152;
import net.minecraft.class_1306;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person swing transform: lets a custom swing style replace the vanilla one.
 */
@Mixin(class_12152.class)
public abstract class LancingSwingMixin {

    // Vanilla is skipped only when SwingStyles applied a style.
    @Inject(method = "method_75391", at = @At("HEAD"), cancellable = true)
    private static void aurora$swingStyle(float swingProgress, class_4587 matrices, int side,
                                          class_1306 arm, CallbackInfo ci) {
        // apply returns whether it transformed the matrices. On true, vanilla is cancelled so the
        // two transforms do not stack; on false, vanilla runs untouched.
        if (SwingStyles.apply(matrices, side, arm, swingProgress)) ci.cancel();
    }
}

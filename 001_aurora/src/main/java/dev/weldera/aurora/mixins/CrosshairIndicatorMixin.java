/*
 * Moves the attack indicator sprite up or down. When a GUI sprite draw targets a sprite whose path
 * contains hud/crosshair_attack, and the crosshair module gives a different y, the draw is
 * reissued at that y and the original call is cancelled. A static flag stops the reissued call
 * from being caught by this same hook.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.weldera.aurora.module.modules.CrosshairAddonsModule;

import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
public abstract class CrosshairIndicatorMixin {

    /**
     * Set only around the nested redraw. Without it, the reissued method_52707 call would enter
     * this injection again and recurse without end.
     */
    @Unique
    private static boolean aurora$reentrant;

    // Redraw the attack indicator sprite at the height the crosshair module
    // asks for.
    @Inject(
            method = "method_52707",
            at = @At("HEAD"),
            cancellable = true)
    private void aurora$shiftAttackIndicator(RenderPipeline pipeline, class_2960 sprite, int x, int y,
                                             int width, int height, int color, CallbackInfo ci) {
        if (aurora$reentrant) return;
        if (!CrosshairAddonsModule.movesAttackIndicator()) return;
        // A null sprite, or any sprite outside the attack indicator path, falls through to the
        // normal draw.
        if (sprite == null || !sprite.method_12832().contains("hud/crosshair_attack")) return;

        int shifted = CrosshairAddonsModule.attackIndicatorY(y, height);
        // An unchanged y means nothing moves, so vanilla draws as usual and no second call is
        // made.
        if (shifted == y) return;

        aurora$reentrant = true;
        try {
            ((class_332) (Object) this)
                    .method_52707(pipeline, sprite, x, shifted, width, height, color);
        } finally {
            aurora$reentrant = false;
        }
        ci.cancel();
    }
}

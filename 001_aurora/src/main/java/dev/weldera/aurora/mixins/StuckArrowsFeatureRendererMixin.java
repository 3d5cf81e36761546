package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.CleanViewModule;

import net.minecraft.class_10055;
import net.minecraft.class_973;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zeros the stuck-arrow count when the Clean View module hides arrows, so no
 * stuck arrows are drawn.
 */
@Mixin(class_973.class)
public abstract class StuckArrowsFeatureRendererMixin {

    /**
     * A HEAD return of 0 skips the vanilla count entirely. A null module, or hideArrows off,
     * leaves the vanilla value.
     */
    @Inject(method = "method_22134", at = @At("HEAD"), cancellable = true)
    private void divine$hideArrows(class_10055 state, CallbackInfoReturnable<Integer> cir) {
        CleanViewModule mod = CleanViewModule.get();
        if (mod == null || !mod.hideArrows()) return;
        cir.setReturnValue(0);
    }
}

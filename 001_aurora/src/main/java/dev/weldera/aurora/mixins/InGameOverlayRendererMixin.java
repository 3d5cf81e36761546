/*
 * Cancels the first-person fire overlay whenever CleanViewModule reports that fire should be
 * hidden. Otherwise, and whenever the module is missing, the vanilla overlay draws.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.CleanViewModule;

import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clean View: cancels the first-person fire overlay. */
@Mixin(class_4603.class)
public abstract class InGameOverlayRendererMixin {

    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void divine$hideFire(class_4587 matrices, class_4597 vertexConsumers,
                                        class_1058 sprite, CallbackInfo ci) {
        CleanViewModule mod = CleanViewModule.get();
        // Cancelling at HEAD skips the whole fire overlay method, including its use of the passed
        // sprite and buffers.
        if (mod != null && mod.hideFire()) ci.cancel();
    }
}

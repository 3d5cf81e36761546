/*
 * Cancels the held-item feature render when HitboxesModule exists, hides held items, and the
 * render state is a class_10055. Other states, or a null module, leave vanilla drawing untouched.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.HitboxesModule;

import net.minecraft.class_10055;
import net.minecraft.class_10426;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_989.class)
public abstract class HeldItemFeatureRendererMixin {

    @Inject(method = "method_17162", at = @At("HEAD"), cancellable = true)
    private void divine$optimalHideHeldItem(class_4587 matrices, class_11659 queue, int light, class_10426 state, float yaw, float pitch, CallbackInfo ci) {
        HitboxesModule mod = HitboxesModule.get();
        if (mod != null && mod.hidesHeldItem() && (Object) state instanceof class_10055) ci.cancel();
    }
}

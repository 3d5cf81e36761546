/*
 * Cancels method_4177 at its start whenever HitboxesModule exists and hidesArmor() reports true;
 * otherwise the method runs untouched.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.HitboxesModule;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_972.class)
public abstract class CapeFeatureRendererMixin {

    @Inject(method = "method_4177",
            at = @At(value = "HEAD"), cancellable = true)
    private void divine$optimalHideCape(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbSwing, float limbAngle, CallbackInfo ci) {
        final HitboxesModule mod = HitboxesModule.get();
        // The check uses hidesArmor rather than a separate setting, so this render follows the
        // armor-hiding switch.
        if (mod != null && mod.hidesArmor()) ci.cancel();
    }
}

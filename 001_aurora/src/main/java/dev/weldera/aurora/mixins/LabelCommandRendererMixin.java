/*
 * Multiplies all three arguments of the label renderer's scale call by NameplatesModule's factor,
 * so nameplates grow or shrink around vanilla's own scale.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.NameplatesModule;

import net.minecraft.class_11689;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Nameplate Scale multiplies the label's scale call by the module's factor.
 */
@Mixin(class_11689.class_12050.class)
public abstract class LabelCommandRendererMixin {

    @Redirect(method = "method_74829", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_4587;method_22905(FFF)V"))
    private void divine$scaleLabel(class_4587 matrices, float x, float y, float z) {
        NameplatesModule mod = NameplatesModule.get();
        // A missing module gives a factor of 1, which leaves vanilla's scale unchanged. With a
        // factor of 1.5, an argument of 0.02 becomes 0.03 on each axis.
        float s = mod != null ? mod.labelScale() : 1f;
        matrices.method_22905(x * s, y * s, z * s);
    }
}

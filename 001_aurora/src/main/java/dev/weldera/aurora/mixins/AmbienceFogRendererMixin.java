/*
 * Replaces the fog colour with the Ambience fog colour. While the module is enabled, it also
 * records the sky fog range in SkyFogState and can pull that range closer for the sky gradient.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.ambience.SkyFogState;
import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_310;
import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_758.class)
public abstract class AmbienceFogRendererMixin {
    @Inject(method = "method_62185", at = @At("RETURN"), cancellable = true)
    private void aurora$overrideFogColor(CallbackInfoReturnable<Vector4f> cir) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        Vector4f original = cir.getReturnValue();
        int rgb = AmbienceColors.resolveFogRgb(client.field_1687);
        // A result of -1 from resolveFogRgb keeps the original colour. Otherwise the channels
        // become 0..1 floats and the original alpha (w) is kept.
        if (rgb != -1) {
            cir.setReturnValue(new Vector4f(((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f, original.w));
        }
    }

    @ModifyArgs(method = "method_3211", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V"))
    private void aurora$moveSkyFog(Args args) {
        AmbienceModule m = AmbienceModule.get();
        // Resetting while disabled stops SkyFogState from holding a range recorded while the
        // module was on.
        if (m == null || !m.isEnabled()) {
            SkyFogState.reset();
            return;
        }
        float skyStart = (Float) args.get(5);
        float skyEnd = (Float) args.get(6);
        // The unshifted values are recorded before any shift. Both ends then move down by
        // gradientHeight and stop at zero, so start 30, end 50 and height 40 give 0 and 10.
        SkyFogState.record(skyStart, skyEnd);
        if (!m.skyGradient()) return;
        float height = m.gradientHeight();
        args.set(5, Math.max(0.0f, skyStart - height));
        args.set(6, Math.max(0.0f, skyEnd - height));
    }
}

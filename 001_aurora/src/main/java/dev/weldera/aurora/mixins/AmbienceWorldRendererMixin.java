package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.ambience.AmbienceDimensions;
import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Recolors the two {@link class_761} passes Ambience drives: the cloud pass (plain tint) and
 * the glowing-sky pass, whose color becomes the configured gradient in overworld-like dimensions.
 */
@Mixin(class_761.class)
public abstract class AmbienceWorldRendererMixin {

    /** method_62204 — the cloud pass; its color param is replaced with the configured cloud color. */
    @ModifyVariable(method = "method_62204", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int aurora$overrideCloudColor(int original) {
        // A missing or disabled module, or clouds switched off, keeps the vanilla color.
        final AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.clouds()) return original;
        // The cloud color is always returned fully opaque, whatever alpha the original had.
        return AmbienceColors.withFullAlpha(m.cloudRgb());
    }

    /** method_62306 — the glowing sky draw; its color argument is replaced with the scaled gradient
     *  color, keeping the original alpha. */
    @ModifyArg(method = "method_62215",
               at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9975;method_62306(Lnet/minecraft/class_4587;FI)V"),
               index = 2)
    private static int aurora$overrideGlowingSkyColor(int original) {
        final AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.skyGradient()) return original;
        // Besides the module flags, the current world must be overworld-like; anywhere else the
        // vanilla glowing-sky color is kept.
        if (!AmbienceDimensions.isOverworldLike(class_310.method_1551().field_1687)) return original;

        // The unsigned shift keeps alpha in 0..255 even when the top bit of the color is set.
        int alpha = original >>> 24 & 0xFF;
        if (alpha == 0) alpha = 255; // a fully transparent color would hide the gradient

        // Intensity is divided by 16, so intensity 16 gives a factor of 1.0 and intensity 8 gives
        // 0.5.
        final int scaled = AmbienceColors.scaleRgb(m.gradientRgb(), m.gradientIntensity() / 16.0F);
        // For example, alpha 0x80 with scaled 0x123456 gives 0x80123456; any high bits in scaled
        // are masked off.
        return alpha << 24 | scaled & 0xFFFFFF;
    }
}

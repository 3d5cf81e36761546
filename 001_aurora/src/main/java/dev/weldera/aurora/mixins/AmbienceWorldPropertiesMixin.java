package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_5539;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the sky darkness height with the module's configured gradient height while the
 * overworld sky or the sky gradient is enabled.
 */
@Mixin(class_638.class_5271.class)
public abstract class AmbienceWorldPropertiesMixin {

    /**
     * Runs at RETURN so the vanilla height is computed first and then replaced. A missing or
     * disabled module, or both flags off, leaves the vanilla value unchanged.
     */
    @Inject(method = "method_28105", at = @At("RETURN"), cancellable = true)
    private void aurora$overrideSkyDarknessHeight(class_5539 view, CallbackInfoReturnable<Double> cir) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled()) return;
        if (m.overworldSky() || m.skyGradient()) {
            // The configured height is widened to double to fit the return type.
            cir.setReturnValue((double) m.gradientHeight());
        }
    }
}

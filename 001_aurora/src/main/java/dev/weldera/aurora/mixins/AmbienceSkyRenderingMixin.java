/*
 * After the sky render state is filled in, rewrites its colours from AmbienceModule according to
 * the world's dimension. Overworld-like worlds get a sky and gradient colour, a blend toward the
 * gradient when SkyFogState reports suppressed sky fog, and a final scale. Nether and End get a
 * flat colour. The disabled, Nether, End and fallback branches reset SkyFogState.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.ambience.AmbienceDimensions;
import dev.weldera.aurora.ambience.SkyFogState;
import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_12076;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public abstract class AmbienceSkyRenderingMixin {
    @Inject(method = "method_74926", at = @At("RETURN"))
    private void aurora$overrideSkyState(class_638 world, float tickDelta, class_4184 camera, class_12076 state, CallbackInfo ci) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null) return;
        if (!m.isEnabled()) {
            SkyFogState.reset();
            return;
        }
        if (m.stars()) state.field_63094 = 0.0f;
        if (AmbienceDimensions.isOverworldLike(world)) {
            if (m.overworldSky()) state.field_63097 = AmbienceColors.withFullAlpha(m.overworldSkyRgb());
            if (m.skyGradient()) {
                // The existing alpha is kept. A zero alpha becomes 0xFF so the new gradient colour
                // is not written fully transparent.
                int alpha = state.field_63095 & 0xFF000000;
                if (alpha == 0) alpha = 0xFF000000;
                state.field_63095 = alpha | (m.gradientRgb() & 0x00FFFFFF);
                if (SkyFogState.isSkyFogSuppressed()) {
                    // A weight of 0.55 moves the sky 55% of the way from its current colour toward
                    // the gradient colour.
                    state.field_63097 = AmbienceColors.lerpArgb(state.field_63097, AmbienceColors.withFullAlpha(m.gradientRgb()), 0.55f);
                }
            }
            if (m.overworldSky() || m.skyGradient()) {
                // A gradientIntensity of 16 gives factor 1 and 8 gives 0.5. This runs after the
                // blend, so both colours are scaled by the same factor.
                float factor = m.gradientIntensity() / 16.0f;
                state.field_63097 = AmbienceColors.scaleRgb(state.field_63097, factor);
                state.field_63095 = AmbienceColors.scaleRgb(state.field_63095, factor);
            }
        } else if (AmbienceDimensions.isNether(world) && m.netherSky()) {
            SkyFogState.reset();
            state.field_63097 = AmbienceColors.withFullAlpha(m.netherRgb());
        } else if (AmbienceDimensions.isEnd(world) && m.endSky()) {
            SkyFogState.reset();
            state.field_63097 = AmbienceColors.withFullAlpha(m.endRgb());
        } else {
            SkyFogState.reset();
        }
    }
}

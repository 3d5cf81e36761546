/*
 * Adjusts the volume and pitch that class_1140 computes for the item.shield.break sound, matched
 * by id. Other sounds are left alone. Both hooks run at RETURN and multiply the computed value by
 * ShieldTweaksModule's scale.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.ShieldTweaksModule;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1140.class)
public abstract class SoundSystemMixin {
    @Unique
    private static final class_2960 AURORA$SHIELD_BREAK = class_2960.method_60656("item.shield.break");

    @Unique
    private static boolean aurora$isShieldBreak(class_1113 sound) {
        return sound != null && AURORA$SHIELD_BREAK.equals(sound.method_4775());
    }

    @Inject(method = "method_4853", at = @At("RETURN"), cancellable = true)
    private void aurora$shieldBreakVolume(class_1113 sound, CallbackInfoReturnable<Float> cir) {
        if (!aurora$isShieldBreak(sound)) return;
        float scaled = cir.getReturnValueF() * ShieldTweaksModule.breakVolumeScale();
        // Volume is capped at 5 with no lower bound, so 0.8 scaled by 10 gives 5.
        cir.setReturnValue(Math.min(scaled, 5f));
    }

    @Inject(method = "method_4849", at = @At("RETURN"), cancellable = true)
    private void aurora$shieldBreakPitch(class_1113 sound, CallbackInfoReturnable<Float> cir) {
        if (!aurora$isShieldBreak(sound)) return;
        float scaled = cir.getReturnValueF() * ShieldTweaksModule.breakPitchScale();
        // Pitch is clamped to 0.5..2, so 1.2 scaled by 2 (2.4) becomes 2, and 1.0 scaled by 0.3
        // becomes 0.5.
        cir.setReturnValue(Math.max(0.5f, Math.min(scaled, 2f)));
    }
}

/*
 * Replaces the result of the static colour lookup with the Ambience colour for the given world,
 * position and resolver whenever AmbienceColors.resolve has one.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;

import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1163.class)
public abstract class AmbienceBiomeColorsMixin {
    @Inject(method = "method_4965", at = @At("HEAD"), cancellable = true)
    private static void aurora$overrideBiomeColor(class_1920 world, class_2338 pos, class_6539 resolver, CallbackInfoReturnable<Integer> cir) {
        // A result of -1 means no override, so the original method runs unchanged. Any other value
        // is returned at once and the original lookup is skipped.
        int overridden = AmbienceColors.resolve(world, pos, resolver);
        if (overridden != -1) cir.setReturnValue(overridden);
    }
}

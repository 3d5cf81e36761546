/*
 * Swaps the packed colour passed to the vertex consumer's method_39415 for the configured fire
 * colour while Ambience fire is on.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_11685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_11685.class)
public abstract class AmbienceEntityFireMixin {
    @ModifyArg(method = "method_73004", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4588;method_39415(I)Lnet/minecraft/class_4588;"), index = 0)
    private static int aurora$overrideEntityFireColor(int original) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.fire()) return original;
        // Forces the alpha byte to 0xFF and keeps only the low 24 bits, so a fireRgb of 0x00FF8800
        // becomes 0xFFFF8800.
        return 0xFF000000 | (m.fireRgb() & 0x00FFFFFF);
    }
}

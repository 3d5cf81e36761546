/*
 * Recolours the vertex colour set in method_23070 with the configured fire colour while Ambience
 * fire is on.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_4603.class)
public abstract class AmbienceOverlayFireMixin {
    @ModifyArgs(method = "method_23070", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4588;method_22915(FFFF)Lnet/minecraft/class_4588;"))
    private static void aurora$overrideOverlayFireColor(Args args) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.fire()) return;
        int rgb = m.fireRgb();
        // Only the red, green and blue arguments change. Argument 3, the alpha, keeps its value.
        args.set(0, ((rgb >> 16) & 0xFF) / 255.0F);
        args.set(1, ((rgb >> 8) & 0xFF) / 255.0F);
        args.set(2, (rgb & 0xFF) / 255.0F);
    }
}

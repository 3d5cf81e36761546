/*
 * Makes the region's own colour lookup return the Ambience colour when one exists, passing the
 * region itself to AmbienceColors.resolve as the world.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;

import net.minecraft.class_2338;
import net.minecraft.class_6539;
import net.minecraft.class_853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_853.class)
public abstract class AmbienceChunkRegionColorMixin {
    @Inject(method = "method_23752", at = @At("HEAD"), cancellable = true)
    private void aurora$overrideRegionColor(class_2338 pos, class_6539 resolver, CallbackInfoReturnable<Integer> cir) {
        int overridden = AmbienceColors.resolve((class_853) (Object) this, pos, resolver);
        // A result of -1 leaves the original lookup to run and compute the colour as usual.
        if (overridden != -1) cir.setReturnValue(overridden);
    }
}

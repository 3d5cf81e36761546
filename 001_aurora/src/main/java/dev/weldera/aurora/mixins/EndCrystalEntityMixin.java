/*
 * Makes method_5863 return false for crystals that CrystalOptimizer.isStandIn flags, before any
 * vanilla logic runs. All other crystals keep the vanilla result.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.CrystalOptimizer;

import net.minecraft.class_1297;
import net.minecraft.class_1511;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Stand-in crystals cannot be hit.
@Mixin(class_1511.class)
public abstract class EndCrystalEntityMixin {

    @Inject(method = "method_5863", at = @At("HEAD"), cancellable = true)
    private void aurora$standInNotHittable(CallbackInfoReturnable<Boolean> cir) {
        if (CrystalOptimizer.isStandIn((class_1297) (Object) this)) {
            // Setting a return value on a cancellable HEAD injection ends the method at this
            // point.
            cir.setReturnValue(false);
        }
    }
}

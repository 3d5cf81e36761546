/*
 * Tells AnchorOptimizer about each call of class_4969's method_55766, passing the world, position
 * and block state before any of the method's own code runs.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.AnchorOptimizer;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4969;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4969.class)
public class RespawnAnchorBlockMixin {
    /**
     * The hook does not cancel the call or change its result. Because it sits at HEAD, it fires
     * even when the method later returns early.
     */
    @Inject(method = "method_55766", at = @At("HEAD"))
    private void aurora$anchorDetonated(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        AnchorOptimizer.onDetonate(world, pos, state);
    }
}

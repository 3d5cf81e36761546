package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.AnchorOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Anchor optimizer support: on the client, a block position the optimizer
 * reports as a hole is treated as not replaceable by the placement.
 */
@Mixin(class_1750.class)
public abstract class ItemPlacementContextMixin {

    @Shadow protected boolean field_7904;

    /**
     * TAIL runs after the constructor has assigned field_7904, so the value written here is the
     * one that stays.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_1937;Lnet/minecraft/class_1657;Lnet/minecraft/class_1268;Lnet/minecraft/class_1799;Lnet/minecraft/class_3965;)V",
            at = @At("TAIL"))
    private void aurora$anchorHoleIsSolid(class_1937 world, class_1657 player, class_1268 hand,
                                          class_1799 stack, class_3965 hit, CallbackInfo ci) {
        // Client side only.
        if (!world.method_8608()) return;
        // This only ever sets the field to false. A position not reported as a hole keeps the
        // vanilla value.
        if (AnchorOptimizer.isHole(hit.method_17777())) {
            this.field_7904 = false;
        }
    }
}

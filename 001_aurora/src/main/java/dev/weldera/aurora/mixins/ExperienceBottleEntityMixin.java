/*
 * When a thrown experience bottle hits something in a client world, and ProjectileOptimizer has
 * that bottle's id buffered, fires world event 2002 with data -13083194 at the bottle's block
 * position and removes the id from the optimizer. Server worlds and unbuffered bottles are left to
 * vanilla, and the hit itself is never cancelled.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1299;
import net.minecraft.class_1683;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_3857;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1683.class)
public abstract class ExperienceBottleEntityMixin extends class_3857 {

    /**
     * Exists only so the mixin compiles as a subclass of class_3857.
     */
    protected ExperienceBottleEntityMixin(class_1299<? extends class_3857> entityType, class_1937 world) {
        super(entityType, world);
    }

    @Inject(method = "method_7488", at = @At("HEAD"))
    private void aurora$clientShatter(class_239 hit, CallbackInfo ci) {
        // Only a class_638 world is handled; any other world returns at once.
        if (!(method_73183() instanceof class_638 world)) return;
        if (!ProjectileOptimizer.buffered(method_5628())) return;
        ProjectileOptimizer.worldEvent(world, 2002, method_24515(), -13083194);
        ProjectileOptimizer.remove(method_5628());
    }
}

/*
 * Makes the projectile's private in-ground setter callable from outside through a generated
 * invoker.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_1665;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_1665.class)
public interface PersistentProjectileEntityInvoker {

    @org.spongepowered.asm.mixin.gen.Invoker("method_65058")
    void aurora$setInGround(boolean value);
}

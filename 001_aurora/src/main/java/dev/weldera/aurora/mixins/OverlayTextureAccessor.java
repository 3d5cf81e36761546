/*
 * Exposes the overlay texture's private texture field through a generated getter.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_1043;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_4608.class)
public interface OverlayTextureAccessor {

    @Accessor("field_21013")
    class_1043 divine$getTexture();
}

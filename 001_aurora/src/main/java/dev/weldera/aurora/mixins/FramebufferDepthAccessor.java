/*
 * Casting a class_276 framebuffer to this interface reads its private field_60568 through a getter
 * that Mixin generates.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the framebuffer's depth attachment view. */
@Mixin(class_276.class)
public interface FramebufferDepthAccessor {

    @Accessor("field_60568")
    GpuTextureView aurora$depthView();
}

/*
 * While player glow is active, replaces the entity_outline id passed to class_10151's method_62941
 * with RendersModule.OCCLUDED_OUTLINE. Every other id, null included, passes through unchanged.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.RendersModule;

import net.minecraft.class_10151;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_10151.class)
public abstract class ShaderLoaderMixin {
    @ModifyVariable(method = "method_62941", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_2960 aurora$occludeEntityOutline(class_2960 id) {
        if (id != null && id.equals(class_2960.method_60656("entity_outline")))
            return RendersModule.playerGlowActive() ? RendersModule.OCCLUDED_OUTLINE : id;
        return id;
    }
}

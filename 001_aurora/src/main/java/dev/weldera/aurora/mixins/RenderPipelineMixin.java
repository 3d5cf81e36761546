/*
 * While RendersModule reports player glow active, makes the pipelines at paths outline_cull and
 * outline_no_cull write depth and test it with LEQUAL, so those outlines are depth tested against
 * what is already drawn. Both HEAD hooks share aurora$isEntityOutline. Every other pipeline, and
 * every pipeline while glow is off, falls through to its own getter.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import dev.weldera.aurora.module.modules.RendersModule;

import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipeline.class)
public abstract class RenderPipelineMixin {
    @Shadow public abstract class_2960 getLocation();

    @Unique
    private boolean aurora$isEntityOutline() {
        if (!RendersModule.playerGlowActive())
            return false;
        class_2960 location = getLocation();
        if (location == null)
            return false;
        String path = location.method_12832();
        // Only the path is compared, so a location in any namespace with path
        // pipeline/outline_cull matches. A pipeline with no location never matches.
        return path.equals("pipeline/outline_cull") || path.equals("pipeline/outline_no_cull");
    }

    @Inject(method = "isWriteDepth", at = @At("HEAD"), cancellable = true)
    private void aurora$outlineWritesDepth(CallbackInfoReturnable<Boolean> cir) {
        if (aurora$isEntityOutline())
            cir.setReturnValue(true);
    }

    @Inject(method = "getDepthTestFunction", at = @At("HEAD"), cancellable = true)
    private void aurora$outlineTestsDepth(CallbackInfoReturnable<DepthTestFunction> cir) {
        if (aurora$isEntityOutline())
            cir.setReturnValue(DepthTestFunction.LEQUAL_DEPTH_TEST);
    }
}

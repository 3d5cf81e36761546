/*
 * Runs AmbienceTextures.maybeTint on the shadowed identifier and image at two points: when the
 * constructor returns, and at the start of method_45808, which takes a mipmap level count. Whether
 * the pixels change is decided inside maybeTint.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceTextures;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tints a sprite's pixels once on construction, and again before its mipmaps are generated from
 * those pixels.
 */
@Mixin(class_7764.class)
public abstract class AmbienceSpriteTintMixin {

    @Shadow @Final class_2960 field_40536;
    @Shadow @Final private class_1011 field_40539;

    @Inject(
        method = "<init>(Lnet/minecraft/class_2960;Lnet/minecraft/class_7771;Lnet/minecraft/class_1011;Ljava/util/Optional;Ljava/util/List;Ljava/util/Optional;)V",
        at = @At("RETURN"))
    private void aurora$tintOnLoad(CallbackInfo ci) {
        // Runs at RETURN, by which point the constructor has assigned both final fields, so
        // neither is read unset.
        AmbienceTextures.maybeTint(field_40536, field_40539);
    }

    @Inject(method = "method_45808", at = @At("HEAD"))
    private void aurora$tintBeforeMipmaps(int mipmapLevels, CallbackInfo ci) {
        // Runs at HEAD, so any tint is in the image before method_45808's own code reads it.
        AmbienceTextures.maybeTint(field_40536, field_40539);
    }
}

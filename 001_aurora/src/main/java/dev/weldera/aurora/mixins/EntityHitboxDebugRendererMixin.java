/*
 * Cancels vanilla's entity hitbox debug pass at its start whenever the Hitboxes module exists and
 * is enabled. Otherwise the pass runs as normal.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.HitboxesModule;

import net.minecraft.class_12021;
import net.minecraft.class_12155;
import net.minecraft.class_4604;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While the Hitboxes module is on, skip vanilla's entity hitbox debug pass.
@Mixin(class_12155.class)
public abstract class EntityHitboxDebugRendererMixin {

    @Inject(
            method = "method_23109",
            at = @At("HEAD"),
            cancellable = true)
    private void aurora$replaceVanillaHitboxes(double cameraX, double cameraY, double cameraZ,
                                               class_12021 store, class_4604 frustum,
                                               float tickProgress, CallbackInfo ci) {
        // get() may return null; in that case vanilla keeps drawing its own hitboxes.
        HitboxesModule mod = HitboxesModule.get();
        if (mod != null && mod.isEnabled()) {
            ci.cancel();
        }
    }
}

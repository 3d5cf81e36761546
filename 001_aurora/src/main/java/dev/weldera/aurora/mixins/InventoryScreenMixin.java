/*
 * Replaces the call that draws the player entity in the inventory screen whenever
 * HidePlayerModelModule is enabled.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.HidePlayerModelModule;

import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The player preview in the inventory: hidden, and unless transparent,
    replaced with a black box. */
@Mixin(class_490.class)
public abstract class InventoryScreenMixin {

    @Redirect(method = "method_2389", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_490;method_2486(Lnet/minecraft/class_332;IIIIIFFFLnet/minecraft/class_1309;)V"))
    private void divine$hidePlayerPreview(class_332 context, int x1, int y1, int x2, int y2,
                                          int size, float scale, float mouseX, float mouseY,
                                          class_1309 entity) {
        HidePlayerModelModule mod = HidePlayerModelModule.get();
        if (mod != null && mod.isEnabled()) {
            // 0xFF000000 is opaque black in ARGB. It fills the same rectangle the preview would
            // use, and in transparent mode nothing at all is drawn there.
            if (!mod.transparent()) context.method_25294(x1, y1, x2, y2, 0xFF000000);
        } else {
            // When the module is missing or disabled, the original static call runs with every
            // argument unchanged.
            class_490.method_2486(context, x1, y1, x2, y2, size, scale, mouseX, mouseY, entity);
        }
    }
}

/*
 * Scales class_465 screens by InventoryScale.factor() whenever it is not 1. Sizes passed to
 * method_25423 and method_25410 are converted to virtual sizes, so the layout is built in scaled
 * space. Mouse coordinates given to method_47413 are converted the same way. Around method_47413
 * the matrix stack is pushed and scaled at HEAD and popped at RETURN. InventoryScale's rendering
 * flag records that a push happened.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.hud.InventoryScale;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class ScreenScaleMixin {
    /**
     * Evaluated fresh on every call. That is why the RETURN hook relies on the rendering flag
     * rather than on this check, so a factor change mid-render cannot skip the pop.
     */
    private boolean aurora$scaled() {
        return (Object) this instanceof class_465 && InventoryScale.factor() != 1.0f;
    }

    @ModifyVariable(method = "method_25423", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int aurora$initWidth(int width) {
        return aurora$scaled() ? InventoryScale.toVirtualSize(width) : width;
    }

    @ModifyVariable(method = "method_25423", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int aurora$initHeight(int height) {
        return aurora$scaled() ? InventoryScale.toVirtualSize(height) : height;
    }

    @ModifyVariable(method = "method_25410", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int aurora$resizeWidth(int width) {
        return aurora$scaled() ? InventoryScale.toVirtualSize(width) : width;
    }

    @ModifyVariable(method = "method_25410", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int aurora$resizeHeight(int height) {
        return aurora$scaled() ? InventoryScale.toVirtualSize(height) : height;
    }

    @ModifyVariable(method = "method_47413", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int aurora$renderMouseX(int mouseX) {
        // The cast truncates toward zero, so a virtual coordinate of 10.7 becomes 10.
        return aurora$scaled() ? (int) InventoryScale.toVirtual(mouseX) : mouseX;
    }

    @ModifyVariable(method = "method_47413", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int aurora$renderMouseY(int mouseY) {
        return aurora$scaled() ? (int) InventoryScale.toVirtual(mouseY) : mouseY;
    }

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void aurora$pushScale(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!aurora$scaled())
            return;
        float k = InventoryScale.factor();
        context.method_51448().pushMatrix();
        context.method_51448().scale(k, k);
        InventoryScale.setRendering(true);
    }

    @Inject(method = "method_47413", at = @At("RETURN"))
    private void aurora$popScale(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!InventoryScale.isRendering())
            return;
        // The flag is cleared so that each pop matches exactly one earlier push.
        InventoryScale.setRendering(false);
        context.method_51448().popMatrix();
    }
}

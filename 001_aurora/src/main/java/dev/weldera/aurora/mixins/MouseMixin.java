/*
 * Adjusts client mouse handling in three groups. Button presses are recorded in ClickTracker, and
 * a left click while a screen is open is offered to UpdatePrompt first. Positions and deltas
 * passed to screen click, release, drag, move and scroll handlers are mapped into InventoryScale's
 * virtual space when it applies. Scrolling can drive ZoomModule, which also divides look
 * sensitivity and can switch on and tune smooth camera during cinematic zoom.
 */
package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.weldera.aurora.gui.UpdatePrompt;
import dev.weldera.aurora.hud.InventoryScale;
import dev.weldera.aurora.input.ClickTracker;
import dev.weldera.aurora.module.modules.ZoomModule;

import net.minecraft.class_11910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_312.class)
public abstract class MouseMixin {

    @Inject(method = "method_1601",
        at = @At("HEAD"), cancellable = true)
    private void divine$onMouseButton(long window, class_11910 input,
            int action, CallbackInfo ci) {
        // Action 1 is GLFW's press code, so releases and repeats skip this block and ClickTracker
        // only sees presses.
        if (action == 1) {
            ClickTracker.onPress(input.comp_4801());
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Only button 0 is offered, and only while field_1755 is non-null. Cancelling at the
            // head stops vanilla from also handling a click that UpdatePrompt consumed.
            if (mc.field_1755 != null && input.comp_4801() == 0) {
                double sx = mc.field_1729.method_68879(mc.method_22683());
                double sy = mc.field_1729.method_68883(mc.method_22683());
                if (UpdatePrompt.click(sx, sy)) ci.cancel();
            }
        }
    }

    // Render-time scaling maps screen coords into a virtual space; mouse clicks must be
    // mapped back, or hit-tests land on whatever virtual widget sits at the unscaled
    // coordinate. Identity when the inventory scale is off.
    @ModifyArg(method = "method_1601",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25402(Lnet/minecraft/class_11909;Z)Z"), index = 0)
    private net.minecraft.class_11909 aurora$scaleClicked(net.minecraft.class_11909 click) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(click) : click;
    }

    @ModifyArg(method = "method_1601",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25406(Lnet/minecraft/class_11909;)Z"), index = 0)
    private net.minecraft.class_11909 aurora$scaleReleased(net.minecraft.class_11909 click) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(click) : click;
    }

    @ModifyArg(method = "method_55793",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25403(Lnet/minecraft/class_11909;DD)Z"), index = 0)
    private net.minecraft.class_11909 aurora$scaleDragged(net.minecraft.class_11909 click) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(click) : click;
    }

    /**
     * Drag deltas are scaled as well, because a distance in screen pixels differs from the same
     * distance in virtual space.
     */
    @ModifyArg(method = "method_55793",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25403(Lnet/minecraft/class_11909;DD)Z"), index = 1)
    private double aurora$scaleDragDx(double dx) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(dx) : dx;
    }

    @ModifyArg(method = "method_55793",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25403(Lnet/minecraft/class_11909;DD)Z"), index = 2)
    private double aurora$scaleDragDy(double dy) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(dy) : dy;
    }

    @ModifyArg(method = "method_55793",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_16014(DD)V"), index = 0)
    private double aurora$scaleMovedX(double x) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(x) : x;
    }

    @ModifyArg(method = "method_55793",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_16014(DD)V"), index = 1)
    private double aurora$scaleMovedY(double y) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(y) : y;
    }

    @Inject(method = "method_1598", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_7325()Z"), cancellable = true)
    private void aurora$scrollZoom(long window, double horizontal, double vertical, CallbackInfo ci, @Local org.joml.Vector2i scroll) {
        ZoomModule mod = ZoomModule.get();
        // Returns without cancelling when the module is missing, scroll is not captured, or the
        // vertical step is zero, so vanilla's scroll handling continues. Otherwise the step goes
        // to mouseZoom and the rest of vanilla's handling is cancelled.
        if (mod == null || !mod.scrollCaptures() || scroll.y == 0) return;
        mod.mouseZoom(scroll.y);
        ci.cancel();
    }

    @ModifyExpressionValue(method = "method_1606", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;", ordinal = 0))
    private Object aurora$relativeSensitivity(Object value) {
		ZoomModule mod = ZoomModule.get();
        // The first option value read in method_1606 is treated as a double and, while zoom is
        // enabled, divided by sensitivityDivisor(). For example, 0.5 with a divisor of 4 gives
        // 0.125.
        return mod != null && mod.isEnabled() ? (double) value / mod.sensitivityDivisor() : value;
    }

    // Treat an active cinematic zoom like the smooth camera option being on
    @ModifyExpressionValue(method = "method_1606", at = @At(value = "FIELD", target = "Lnet/minecraft/class_315;field_1914:Z"))
    private boolean aurora$cinematicZoom(boolean original) {
        ZoomModule mod = ZoomModule.get();
        return original || mod != null && mod.cinematicActive();
    }

    @ModifyArg(method = "method_1606", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3540;method_15429(DD)D"), index = 1)
    private double aurora$cinematicSmoothness(double smoother) {
        ZoomModule mod = ZoomModule.get();
        // The smoother's second argument is divided by cinematicFactor() only while cinematic zoom
        // is active. For example, 0.6 with a factor of 2 becomes 0.3.
        return mod != null && mod.cinematicActive() ? smoother / mod.cinematicFactor() : smoother;
    }

    @ModifyArg(method = "method_1598",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25401(DDDD)Z"), index = 0)
    private double aurora$scaleScrollX(double x) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(x) : x;
    }

    /**
     * The scroll position is mapped like clicks so the widget hit is the one under the cursor in
     * virtual space. The scroll amounts at indices 2 and 3 pass through unscaled.
     */
    @ModifyArg(method = "method_1598",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25401(DDDD)Z"), index = 1)
    private double aurora$scaleScrollY(double y) {
        return InventoryScale.applies() ? InventoryScale.toVirtual(y) : y;
    }
}

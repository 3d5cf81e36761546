/*
 * Hooks the game renderer to drive several client features within a frame. Each frame starts a
 * GlassScene frame, and GlassScene can take over the method_57796 pass. ZoomModule divides the
 * field of view, while the hand FOV and view-bobbing hooks undo or soften that divide.
 * MotionBlurModule's post effect runs right after a world render step, and HandShader draws once
 * the hand pass returns. The hand and bobbing hooks read ZoomModule.lastDivisor instead of calling
 * divisor again.
 */
package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.weldera.aurora.glass.GlassScene;
import dev.weldera.aurora.module.modules.MotionBlurModule;
import dev.weldera.aurora.module.modules.ZoomModule;
import dev.weldera.aurora.render.HandShader;

import net.minecraft.class_279;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;
import net.minecraft.class_9920;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * The client instance whose shader loader and main framebuffer the motion blur hook uses.
     */
    @Shadow @Final private class_310 field_4015;

    /**
     * Passed unchanged as the second argument of the post effect's method_1258.
     */
    @Shadow @Final private class_9920 field_53066;

    // start a new glass frame, passing the frame time in seconds (1 tick if unavailable).
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void aurora$beginGlassFrame(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        double delta;
        // Any throwable from the tick counter falls back to a delta of 1.0. Dividing by 20 turns
        // ticks into seconds, so for example 0.5 ticks becomes 0.025.
        try { delta = tickCounter.method_60636(); } catch (Throwable t) { delta = 1.0; }
        GlassScene.beginFrame(delta / 20.0);
    }

    @Inject(method = "method_57796", at = @At("HEAD"), cancellable = true)
    private void aurora$glassPass(CallbackInfo ci) {
        // When GlassScene.render returns true, vanilla's body is skipped.
        if (GlassScene.render()) ci.cancel();
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void divine$zoom(class_4184 camera, float tickProgress, boolean changingFov,
                             CallbackInfoReturnable<Float> cir) {
        ZoomModule mod = ZoomModule.get();
        if (mod == null || !mod.isEnabled()) return;
        // Divides the final FOV by the current divisor; for example 70 with divisor 4 gives 17.5.
        cir.setReturnValue(cir.getReturnValueF() / mod.divisor(tickProgress));
    }

    @ModifyExpressionValue(
        method = "method_3188",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_3196(Lnet/minecraft/class_4184;FZ)F", ordinal = 1)
    )
    private float aurora$keepHandFov(float fov) {
        ZoomModule mod = ZoomModule.get();
        // When the module says the hand zooms too, the divided FOV passes through. Otherwise
        // multiplying by lastDivisor undoes the divide, turning 17.5 back into 70. Ordinal 1
        // targets the second method_3196 call in method_3188.
        if (mod == null || !mod.isEnabled() || mod.affectsHandFov()) return fov;
        return (float) (fov * mod.lastDivisor());
    }

    @ModifyExpressionValue(
        method = "method_3186",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11902;method_74204(F)F")
    )
    private float aurora$relativeViewBobbing(float bob) {
        ZoomModule mod = ZoomModule.get();
        // Bobbing passes through unless zoom is on with relative bobbing. Otherwise the bob is
        // divided by lerp(0.2, 1.0, lastDivisor) = 1 + 0.2 × (lastDivisor − 1); that gives 1.6 at
        // divisor 4 and leaves the bob unchanged at divisor 1.
        if (mod == null || !mod.isEnabled() || !mod.relativeViewBobbing()) return bob;
        // weaken the bobbing partially along with the zoom divisor
        return (float) (bob / class_3532.method_16436(0.2, 1.0, mod.lastDivisor()));
    }

    /**
     * Shift AFTER places the hook directly after the class_761 method_3254 call inside
     * method_3192.
     */
    @Inject(
        method = "method_3192",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_3254()V",
            shift = At.Shift.AFTER
        )
    )
    private void aurora$motionBlur(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        MotionBlurModule mod = MotionBlurModule.get();
        if (mod == null || !mod.isEnabled()) return;
        // The effect is looked up again each frame. A null result skips the pass; otherwise it
        // runs on the main framebuffer from method_1522.
        class_279 effect = field_4015.method_62887().method_62941(mod.effect(), class_9960.field_53902);
        if (effect != null) effect.method_1258(field_4015.method_1522(), field_53066);
    }

    @Inject(method = "method_3172", at = @At("RETURN"))
    private void aurora$handGlow(float tickProgress, boolean sleeping, Matrix4f projection, CallbackInfo ci) {
        // Runs after method_3172 returns, so HandShader draws after the hand pass.
        HandShader.render();
    }
}

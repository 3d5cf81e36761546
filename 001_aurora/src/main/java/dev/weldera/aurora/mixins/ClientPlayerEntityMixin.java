package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.weldera.aurora.input.FreeLook;
import dev.weldera.aurora.optimize.AnchorOptimizer;
import dev.weldera.aurora.optimize.ConsumableOptimizer;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
public abstract class ClientPlayerEntityMixin
{
    // Keeps the item-use slowdown applied while the consumable optimizer holds the use.
    @ModifyExpressionValue(method = "method_67270",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6115()Z"))
    private boolean aurora$holdUseSlowdown(boolean original)
    {
        // An OR, so the optimizer can only add the slowdown and never removes the one the original
        // check applies.
        return original || ConsumableOptimizer.holdsUseSlowdown();
    }

    // Replaces the crosshair target with the anchor optimizer's phantom target when it has one.
    @Inject(method = "method_76762", at = @At("RETURN"), cancellable = true)
    private void aurora$anchorPhantomTarget(float tickDelta, class_1297 camera,
                                            CallbackInfoReturnable<class_239> cir)
    {
        // Range comes from method_55754. A null phantom leaves the original result untouched.
        double range = ((class_746) (Object) this).method_55754();
        class_239 phantom = AnchorOptimizer.phantom(camera, range, tickDelta, cir.getReturnValue());
        if (phantom != null)
            cir.setReturnValue(phantom);
    }

    // The camera takes the local player's yaw and pitch at the frame's tick progress, which this
    // class answers itself; during free look they are FreeLook's.
    @Inject(method = "method_5705", at = @At("HEAD"), cancellable = true)
    private void aurora$freeLookYaw(float tickDelta, CallbackInfoReturnable<Float> cir)
    {
        if (FreeLook.owns(this))
            cir.setReturnValue(FreeLook.yaw());
    }

    @Inject(method = "method_5695", at = @At("HEAD"), cancellable = true)
    private void aurora$freeLookPitch(float tickDelta, CallbackInfoReturnable<Float> cir)
    {
        if (FreeLook.owns(this))
            cir.setReturnValue(FreeLook.pitch());
    }
}

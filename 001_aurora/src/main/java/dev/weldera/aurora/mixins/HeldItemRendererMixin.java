/*
 * Adjusts first-person hand and held-item rendering for several modules. ConsumableOptimizer can
 * answer the equip-swap check early, and CleanViewModule can cancel the hand pass. RendersModule
 * replaces the pass's light and wraps its queue in a TintQueue. After vanilla's arm transform
 * HandTweaksModule places each hand, and the held-item draw is wrapped to scale it per hand, with
 * TotemTweaksModule enlarging totems. Scaling pushes the matrix stack before the original call and
 * pops it after, so the scale reaches no later draw.
 */
package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.weldera.aurora.module.modules.CleanViewModule;
import dev.weldera.aurora.module.modules.HandTweaksModule;
import dev.weldera.aurora.module.modules.RendersModule;
import dev.weldera.aurora.module.modules.TotemTweaksModule;
import dev.weldera.aurora.optimize.ConsumableOptimizer;
import dev.weldera.aurora.render.TintQueue;

import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_759.class)
public abstract class HeldItemRendererMixin {

    @Inject(method = "method_65910", at = @At("HEAD"), cancellable = true)
    private void aurora$consumableSwap(class_1799 from, class_1799 to, CallbackInfoReturnable<Boolean> cir) {
        // Returns true at once for any from/to pair that skipsSwapAnimation accepts; every other
        // pair runs vanilla's check.
        if (ConsumableOptimizer.skipsSwapAnimation(from, to)) cir.setReturnValue(true);
    }

    @Inject(method = "method_22976", at = @At("HEAD"), cancellable = true)
    private void divine$optimalHideHands(float tickProgress, class_4587 matrices, class_11659 queue, class_746 player, int light, CallbackInfo ci) {
        CleanViewModule mod = CleanViewModule.get();
        // Hidden hands cancel the whole of method_22976, so nothing in that hand pass is drawn.
        if (mod != null && mod.hideHands()) {
            ci.cancel();
        }
    }

    // lets RendersModule adjust the light level used for the hands.
    @ModifyVariable(method = "method_22976", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int aurora$glowingHands(int light) {
        // Ordinal 0 picks the first int parameter of method_22976, which is light.
        return RendersModule.handLight(light);
    }

    @ModifyVariable(method = "method_22976", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_11659 aurora$tintedHands(class_11659 queue) {
        // Queue is the only class_11659 parameter. Draws made through it go to the TintQueue
        // wrapper built from RendersModule.handTint.
        return TintQueue.wrap(queue, RendersModule.handTint());
    }

    // applies the configured hand placement after vanilla's arm transform.
    @Inject(method = "method_3224", at = @At("RETURN"))
    private void aurora$handPlacement(class_4587 matrices, class_1306 arm, float equipProgress, CallbackInfo ci) {
        class_746 player = class_310.method_1551().field_1724;
        // Without a client player there is no main arm to compare, so no placement is applied.
        if (player == null) return;
        // The boolean is true when the arm being transformed is the player's main arm.
        HandTweaksModule.applyPlacement(matrices, arm == player.method_6068());
    }

    // per-hand item scale
    @WrapOperation(
        method = "method_3228",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V")
    )
    private void aurora$handScale(class_759 self, class_1309 entity, class_1799 stack, class_811 context,
                                  class_4587 matrices, class_11659 queue, int light, Operation<Void> original) {
        // Only the field_4321 and field_4322 contexts are scaled; any other context draws at
        // vanilla size.
        boolean left = context == class_811.field_4321;
        boolean right = context == class_811.field_4322;
        if (!left && !right) {
            original.call(self, entity, stack, context, matrices, queue, light);
            return;
        }

        // resolve the actual main hand rather than using world-space side.
        class_746 player = class_310.method_1551().field_1724;
        // With no player the item counts as main hand. Otherwise the right context is main hand
        // when the main arm is field_6183, and the left context is main hand when it is
        // field_6182. For example, a player whose main arm is field_6182 gets the off-hand scale
        // in the right context.
        boolean mainHand = player == null
            || (right ? player.method_6068() == class_1306.field_6183
                      : player.method_6068() == class_1306.field_6182);
        float scale = HandTweaksModule.scaleFor(mainHand);
        // Totem Tweaks' "Totem size" scales a held totem on top of the hand scale.
        TotemTweaksModule totem = TotemTweaksModule.get();
        // Multiplies on top of the hand scale; for example hand scale 0.8 with totem scale 1.5
        // draws a held class_1802.field_8288 stack at 1.2.
        if (totem != null && totem.scalesHand() && stack.method_31574(class_1802.field_8288)) scale *= totem.handScale();
        // A product of exactly 1.0 skips the push, scale and pop.
        if (scale == 1.0F) {
            original.call(self, entity, stack, context, matrices, queue, light);
            return;
        }
        // Pushing before the uniform scale and popping after the original call limits the scale to
        // this one item draw.
        matrices.method_22903();
        matrices.method_22905(scale, scale, scale);
        original.call(self, entity, stack, context, matrices, queue, light);
        matrices.method_22909();
    }
}

/*
 * Hooks living entities to let the client adjust item use, gliding, swing animation and effect
 * particles. UseState setters let other code overwrite the shadowed active item stack and use-time
 * counter directly. Most hooks act only when this entity is the client's own player, found by
 * comparing against class_310.method_1551().field_1724. Hooks at HEAD either cancel the vanilla
 * method or override its return value. The swing-duration hook instead adjusts vanilla's result at
 * RETURN.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.duck.UseState;
import dev.weldera.aurora.module.modules.CleanViewModule;
import dev.weldera.aurora.module.modules.HandTweaksModule;
import dev.weldera.aurora.optimize.ConsumableOptimizer;
import dev.weldera.aurora.optimize.ElytraOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityMixin implements UseState {
    @Shadow protected class_1799 field_6277;
    @Shadow protected int field_6222;
    @Shadow public int field_6279;

    /**
     * Writes the shadowed active item field directly and skips any logic vanilla runs when an item
     * use starts.
     */
    @Override
    public void aurora$setActiveItem(class_1799 stack) {
        this.field_6277 = stack;
    }

    /**
     * Sets the use-time counter to any tick value the caller passes, with no range check.
     */
    @Override
    public void aurora$setItemUseTime(int ticks) {
        this.field_6222 = ticks;
    }

    @Inject(method = "method_37119", at = @At("HEAD"), cancellable = true)
    private void aurora$consumableOptimizer(class_1799 stack, CallbackInfo ci) {
        // Other entities always take the vanilla path. For the local player, a true result from
        // ConsumableOptimizer cancels this call of the per-tick item-use method.
        if ((Object) this != class_310.method_1551().field_1724) return;
        if (ConsumableOptimizer.tickItemUse(stack)) ci.cancel();
    }

    @Inject(method = "method_6053", at = @At("HEAD"), cancellable = true)
    private void aurora$elytraOptimizer(CallbackInfo ci) {
        if ((Object) this instanceof class_1657 player) {
            if (ElytraOptimizer.stopGliding(player)) {
                // For any player the optimizer flags, method_66281 is called and the vanilla
                // method_6053 is cancelled in its place. Non-player entities are never affected.
                player.method_66281();
                ci.cancel();
            }
        }
    }

    /**
     * Hide Potion Swirls: skips the effect particle spawn.
     */
    @Redirect(method = "method_6050", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_1937;method_8406(Lnet/minecraft/class_2394;DDDDDD)V"))
    private void divine$hidePotionSwirls(class_1937 world, class_2394 effect, double x, double y, double z,
                                         double vx, double vy, double vz) {
        CleanViewModule mod = CleanViewModule.get();
        // The effect particle is dropped only for this redirected spawn call. Other particle
        // spawns in method_6050 are not touched.
        if (mod != null && mod.hidePotionSwirl()) return;
        world.method_8406(effect, x, y, z, vx, vy, vz);
    }

    /**
     * No Swing: the local player's hand swing progress is always 0.
     */
    @Inject(method = "method_6055", at = @At("HEAD"), cancellable = true)
    private void divine$noSwing(float tickProgress, CallbackInfoReturnable<Float> cir) {
        CleanViewModule mod = CleanViewModule.get();
        // Forcing the return value at HEAD skips vanilla's calculation for the local player only,
        // while other entities keep their animation.
        if (mod != null && mod.noSwing()
            && (Object) this == class_310.method_1551().field_1724) cir.setReturnValue(0.0F);
    }

    /**
     * Hand Tweaks: replaces the local player's swing duration.
     */
    @Inject(method = "method_6028", at = @At("RETURN"), cancellable = true)
    private void aurora$swingDuration(CallbackInfoReturnable<Integer> cir) {
        if ((Object) this != class_310.method_1551().field_1724) return;
        HandTweaksModule mod = HandTweaksModule.get();
        if (mod == null || !mod.isEnabled()) return;
        // The module receives vanilla's computed duration, read at RETURN, and its result replaces
        // it. A null or disabled module leaves the value as it is.
        cir.setReturnValue(HandTweaksModule.duration(cir.getReturnValueI()));
    }

    /**
     * Hand Tweaks: when a swing starts for the local player, resets the swing
     * tick counter so a new swing restarts immediately.
     */
    @Inject(method = "method_23667", at = @At("HEAD"))
    private void aurora$restartSwing(class_1268 hand, boolean fromServerPlayer, CallbackInfo ci) {
        if ((Object) this != class_310.method_1551().field_1724) return;
        // The write to -1 happens at HEAD, before vanilla's own swing-start code runs for this
        // call.
        if (HandTweaksModule.restartsImmediately()) this.field_6279 = -1;
    }
}

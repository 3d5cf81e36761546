/*
 * Predicts a thrown potion on the client world while ProjectileOptimizer is on. A throw sound is
 * chosen by potion class and played, then the item's method_58648 builds the projectile from a
 * spawn point and the stack in hand. The player is set as owner and the projectile goes to
 * ProjectileOptimizer.spawn. Nothing is cancelled, so the vanilla method keeps running afterwards.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1803;
import net.minecraft.class_1828;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4537;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawns throwable potions client-side (-20 pitch offset, 0.5 speed) when the
 * projectile optimizer is on, playing the matching throw sound first. Only the
 * two potion item classes matched below are handled; any other subclass is
 * left alone.
 */
@Mixin(class_4537.class)
public abstract class ThrowablePotionItemMixin {

    @Inject(
            method = "method_7836",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_1657;method_5998(Lnet/minecraft/class_1268;)Lnet/minecraft/class_1799;"
            )
    )
    private void aurora$clientPotion(class_1937 world, class_1657 user, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (!(world instanceof class_638 clientWorld) || !ProjectileOptimizer.on()) return;
        // Each potion type plays its own throw sound.
        class_3414 throwSound;
        class_3419 throwSource;
        Object self = this;
        // Only class_1828 and class_1803 get past here; any other subclass returns before a sound
        // plays or an entity is built.
        if (self instanceof class_1828) {
            throwSound = class_3417.field_14910;
            throwSource = class_3419.field_15248;
        } else if (self instanceof class_1803) {
            throwSound = class_3417.field_14767;
            throwSource = class_3419.field_15254;
        } else return;
        ProjectileOptimizer.throwSound(clientWorld, user, throwSound, throwSource);
        // The spawn point is the position from method_33571, shifted by 0.1 on the y axis through
        // method_1023.
        class_243 spawn = user.method_33571().method_1023(0.0, 0.1, 0.0);
        class_1676 entity = ((class_4537) self).method_58648(
                world, spawn, user.method_5998(hand), user.method_5735()
        );
        // The owner is set before the spawn call, so ProjectileOptimizer.spawn already sees the
        // player as owner.
        entity.method_7432(user);
        ProjectileOptimizer.spawn(clientWorld, entity, user, -20.0f, 0.5f);
    }
}

/*
 * Predicts a wind charge on the client world while ProjectileOptimizer is on. A class_8956 is
 * built for the player and given the player as owner. It goes to ProjectileOptimizer.spawn with no
 * pitch offset and speed 1.5, and only then does the throw sound play, the reverse of the potion
 * hook. Nothing is cancelled, so the vanilla method continues.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_8956;
import net.minecraft.class_9239;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side wind charge spawn when the projectile optimizer is on, followed
 * by the throw sound.
 */
@Mixin(class_9239.class)
public abstract class WindChargeItemMixin {

    @Inject(
            method = "method_7836",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_1657;method_5998(Lnet/minecraft/class_1268;)Lnet/minecraft/class_1799;"
            )
    )
    private void aurora$clientWindCharge(class_1937 world, class_1657 user, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (!(world instanceof class_638 clientWorld) || !ProjectileOptimizer.on()) return;
        // x and z come from method_73189 but y comes from method_33571, so the height has a
        // different source than the horizontal position.
        class_8956 entity = new class_8956(
                user, world, user.method_73189().method_10216(),
                user.method_33571().method_10214(), user.method_73189().method_10215()
        );
        entity.method_7432(user);
        ProjectileOptimizer.spawn(clientWorld, entity, user, 0.0f, 1.5f);
        ProjectileOptimizer.throwSound(clientWorld, user, class_3417.field_49045, class_3419.field_15254);
    }
}

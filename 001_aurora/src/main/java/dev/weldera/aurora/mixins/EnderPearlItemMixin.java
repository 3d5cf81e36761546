/*
 * Adds a client-side pearl throw. In the client world, with the projectile optimizer on, the hook
 * plays the throw sound, builds a pearl from the stack in the used hand and hands it to
 * ProjectileOptimizer.spawn. It never cancels, so the vanilla use method carries on afterwards.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1684;
import net.minecraft.class_1776;
import net.minecraft.class_1937;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Client pearl throw: play the throw sound and spawn the pearl client-side
// through the shared projectile pipeline.
@Mixin(class_1776.class)
public abstract class EnderPearlItemMixin {

    @Inject(
            method = "method_7836",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1657;method_5998(Lnet/minecraft/class_1268;)Lnet/minecraft/class_1799;")
    )
    private void aurora$clientPearl(class_1937 world, class_1657 user, class_1268 hand,
                                    CallbackInfoReturnable<class_1269> cir) {
        // Server worlds, or a disabled optimizer, leave the throw fully vanilla.
        if (!(world instanceof class_638 clientWorld) || !ProjectileOptimizer.on()) return;

        ProjectileOptimizer.throwSound(clientWorld, user,
                class_3417.field_14757, class_3419.field_15254);

        // The injection runs just before vanilla's own method_5998 call, so the stack read here is
        // the one vanilla goes on to use.
        class_1684 pearl = new class_1684(world, user, user.method_5998(hand));
        pearl.method_7432(user);
        ProjectileOptimizer.spawn(clientWorld, pearl, user, 0.0F, 1.5F);
    }
}

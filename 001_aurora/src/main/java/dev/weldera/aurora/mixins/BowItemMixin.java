/*
 * Takes over arrow release in method_7840 when the world is the client world,
 * ProjectileOptimizer.on() is true and the user is a player. It loads the ammunition, computes
 * draw progress and hands everything to ProjectileOptimizer.shootAll, passing the shadowed
 * method_7763 as a method reference. It then sets the return value to true, so the original code
 * from the method_57390 call onward never runs. Any failed check just returns, and the original
 * method continues unchanged.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, hands the arrows a player's bow releases to {@link ProjectileOptimizer}, with
 * speed and critical state taken from the bow's pull progress.
 */
@Mixin(class_1753.class)
public abstract class BowItemMixin {

    @Shadow
    protected abstract void method_7763(class_1309 user, class_1676 projectile, int index, float speed, float divergence, float yaw, class_1309 target);

    @Inject(
        method = "method_7840",
        cancellable = true,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_1753;method_57390(Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;Lnet/minecraft/class_1309;)Ljava/util/List;"))
    private void aurora$clientArrows(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks, CallbackInfoReturnable<Boolean> cir) {
        if (!(world instanceof class_638 level)) return;
        if (!ProjectileOptimizer.on()) return;
        if (!(user instanceof class_1657 player)) return;

        // When this list is empty, the hook returns and the original method goes on to make its
        // own method_57390 call.
        final List<class_1799> ammo = RangedWeaponItemInvoker.aurora$load(stack, player.method_18808(stack), player);
        if (ammo.isEmpty()) return;

        // Ticks held equal the full use time minus the ticks remaining; for example, a full time
        // of 100 with 80 remaining gives 20.
        final int useTicks = ((class_1753) (Object) this).method_7881(stack, user) - remainingUseTicks;
        final float pull = class_1753.method_7722(useTicks);
        // Speed is pull * 3, giving 3.0 at a full draw and 1.5 at a half draw. The critical flag
        // is set only when pull equals exactly 1.0.
        ProjectileOptimizer.shootAll(level, player, player.method_6058(), stack, ammo, pull * 3.0F, 1.0F, pull == 1.0F, null, this::method_7763);
        // Setting the return value cancels the rest of the original method.
        cir.setReturnValue(true);
    }
}

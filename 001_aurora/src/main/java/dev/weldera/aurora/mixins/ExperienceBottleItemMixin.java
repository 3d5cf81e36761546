/*
 * On the client, with ProjectileOptimizer on, plays the throw sound and spawns a local experience
 * bottle entity just before vanilla's use method calls method_5998. The throw therefore shows at
 * once, and the entity mixin later handles that bottle's hit while it is still buffered. Server
 * worlds, or an optimizer that is off, leave the item use untouched.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1683;
import net.minecraft.class_1779;
import net.minecraft.class_1937;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1779.class)
public abstract class ExperienceBottleItemMixin {

    @Inject(method = "method_7836", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1657;method_5998(Lnet/minecraft/class_1268;)Lnet/minecraft/class_1799;"))
    private void aurora$clientBottle(class_1937 world, class_1657 user, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (!(world instanceof class_638 clientWorld) || !ProjectileOptimizer.on()) return;
        ProjectileOptimizer.throwSound(clientWorld, user, class_3417.field_14637, class_3419.field_15254);
        // Reads the stack with the same method_5998 call the hook runs just before, and builds the
        // local class_1683 from it.
        var bottle = new class_1683(world, user, user.method_5998(hand));
        ProjectileOptimizer.spawn(clientWorld, bottle, user, -20.0F, 0.7F);
    }
}

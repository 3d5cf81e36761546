package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1299;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2604;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extends class_1676 only so inherited methods such as method_5628 can be called from the
 * injectors. Mixin never runs this constructor.
 */
@Mixin(class_1665.class)
public abstract class PersistentProjectileEntityMixin extends class_1676 {

    protected PersistentProjectileEntityMixin(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    // Client-side, a buffered arrow hitting an entity is handed to the optimizer
    // and dropped from its buffer instead of running vanilla's handling.
    @Inject(at = @At(value = "HEAD"), method = "method_7454", cancellable = true)
    private void aurora$clientArrowHitEntity(class_3966 entityHitResult, CallbackInfo ci) {
        // Applies only in a class_638 world and only to ids the optimizer buffered. Any other
        // arrow keeps vanilla handling.
        if (method_73183() instanceof class_638 && ProjectileOptimizer.buffered(method_5628())) {
            ProjectileOptimizer.arrowHitEntity(method_5628());
            ProjectileOptimizer.remove(method_5628());
            ci.cancel();
        }
    }

    // After a buffered arrow sticks in a block, pair it with the server's pending
    // arrow packet if one is waiting, otherwise remember where it landed.
    @Inject(at = @At(value = "RETURN"), method = "method_24920")
    private void aurora$clientArrowHitBlock(class_3965 blockHitResult, CallbackInfo ci) {
        if (method_73183() instanceof class_638 world) {
            if (!ProjectileOptimizer.buffered(method_5628())) return;
            // Read at RETURN, so the position includes any change the vanilla block-hit handling
            // made.
            class_243 at = new class_243(method_23317(), method_23318(), method_23321());
            class_2604 tp = ProjectileOptimizer.consumePendingArrow(method_5628());
            if (tp != null) {
                ProjectileOptimizer.addServerArrow(world, tp, at, class_243.field_1353);
                // The arrow leaves the buffer only after the server arrow has been added from the
                // pending packet.
                ProjectileOptimizer.remove(method_5628());
            } else {
                // No packet yet: keep the landing spot until it arrives.
                ProjectileOptimizer.markLanded(method_5628(), at);
            }
        }
    }
}

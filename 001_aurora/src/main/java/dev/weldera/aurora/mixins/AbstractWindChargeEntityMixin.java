package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1299;
import net.minecraft.class_1668;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_638;
import net.minecraft.class_9236;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays the wind charge burst on the client when the projectile optimizer is on, and drops the
 * charge from the optimizer's buffer once it hits something.
 */
@Mixin(class_9236.class)
public abstract class AbstractWindChargeEntityMixin extends class_1668 {

    /**
     * Required by Java because the mixin extends class_1668. Mixin classes are never instantiated
     * themselves.
     */
    protected AbstractWindChargeEntityMixin(class_1299<? extends class_1668> entityType, class_1937 world) {
        super(entityType, world);
    }

    @Inject(method = "method_7488", at = @At("HEAD"))
    private void aurora$clientBurst(class_239 hit, CallbackInfo ci) {
        // Only on the client world (class_638), and only while the optimizer is on. Otherwise
        // normal hit handling runs untouched. Entity hits are left to the entity hit injection.
        if (!(method_73183() instanceof class_638 world) || !ProjectileOptimizer.on() || hit instanceof class_3966) return;
        aurora$explode(world, hit.method_17784());
    }

    @Inject(method = "method_7454", at = @At("HEAD"))
    private void aurora$clientBurstOnEntity(class_3966 hit, CallbackInfo ci) {
        // Same guard as the general hit path, applied to entity hits.
        if (!(method_73183() instanceof class_638 world) || !ProjectileOptimizer.on()) return;
        aurora$explode(world, hit.method_17784());
    }

    // On a block hit the client only drops the charge from the buffer.
    @Inject(method = "method_24920", at = @At("HEAD"))
    private void aurora$clientBurstOnBlock(class_3965 hit, CallbackInfo ci) {
        // No optimizer check here, so a charge buffered before the optimizer was turned off is
        // still released.
        if (!(method_73183() instanceof class_638)) return;
        ProjectileOptimizer.removeIfBuffered(method_5628());
    }

    @Unique
    private void aurora$explode(class_638 world, class_243 pos) {
        ProjectileOptimizer.explosion(pos.method_10216(), pos.method_10214(), pos.method_10215());

        // Burst sound with a slightly randomized pitch.
        float pitch = (1.0F + (this.field_5974.method_43057() - this.field_5974.method_43057()) * 0.2F) * 0.7F;
        // Pitch example: a difference of 0.5 between the two method_43057 draws gives (1 + 0.5 *
        // 0.2) * 0.7 = 0.77.
        world.method_8486(pos.method_10216(), pos.method_10214(), pos.method_10215(),
                class_3417.field_49044.comp_349(), class_3419.field_15245, 4.0F, pitch, false);

        world.method_8406(class_2398.field_49139, pos.method_10216(), pos.method_10214(), pos.method_10215(),
                1.0, 0.0, 0.0);
        // Released only after the sound and particle are queued. The buffer is keyed by
        // method_5628().
        ProjectileOptimizer.removeIfBuffered(this.method_5628());
    }
}

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1299;
import net.minecraft.class_1684;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_3857;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Pearl collisions on the client world are skipped while the projectile
// optimizer is on.
@Mixin(class_1684.class)
public abstract class EnderPearlEntityMixin extends class_3857 {

    /**
     * Needed only to extend class_3857. The raw cast makes the wildcard type fit the super
     * constructor.
     */
    protected EnderPearlEntityMixin(class_1299<? extends class_3857> entityType, class_1937 world) {
        super((class_1299) entityType, world);
    }

    @Inject(method = "method_7488", at = @At("HEAD"), cancellable = true)
    private void aurora$clientPearlCollision(class_239 hit, CallbackInfo ci) {
        // Only client-world pearls are affected. Server pearls collide as usual.
        if (this.method_73183() instanceof class_638 && ProjectileOptimizer.on()) {
            // Drop the pearl from the projectile buffer once it lands.
            ProjectileOptimizer.removeIfBuffered(this.method_5628());
            // Vanilla's collision handling never runs for these pearls on the client.
            ci.cancel();
        }
    }
}

/*
 * Suppresses the vanilla elytra layer for a player whose UUID, read from the render state through
 * BlockingState, resolves through Cosmetics.wingsFor and Wings.resolve to a non-null wings model.
 * Otherwise the method runs unchanged.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.duck.BlockingState;

import java.util.UUID;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips the vanilla elytra whenever Aurora has a wings model selected for
// this player. Without an Aurora pick, vanilla renders as-is.
@Mixin(class_979.class)
public abstract class ElytraFeatureRendererMixin {

    @Inject(
            method = "method_17161",
            at = @At("HEAD"),
            cancellable = true)
    private void aurora$wingsReplaceElytra(class_4587 matrices, class_11659 queue, int light,
                                           class_10034 state, float headYaw, float headPitch,
                                           CallbackInfo ci) {
        UUID uuid = ((BlockingState) state).aurora$getUuid();
        // A state with no UUID cannot be matched to a pick, so vanilla renders.
        if (uuid == null) return;
        // A pick that Wings.resolve cannot resolve gives null and keeps the vanilla elytra.
        if (Wings.resolve(Cosmetics.wingsFor(uuid)) != null) {
            ci.cancel();
        }
    }
}

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.CleanViewModule;
import dev.weldera.aurora.optimize.CrystalPrediction;
import dev.weldera.aurora.optimize.SeamlessAges;
import dev.weldera.aurora.render.OldCrystals;

import net.minecraft.class_10014;
import net.minecraft.class_1511;
import net.minecraft.class_1921;
import net.minecraft.class_892;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps crystal render ages continuous while prediction is on: local
// crystals record their rendered age, all others get the adjusted one.
@Mixin(class_892.class)
public abstract class EndCrystalEntityRendererMixin {

    /**
     * At TAIL, vanilla has already filled the state's age, so this reads or overwrites the final
     * value.
     */
    @Inject(method = "method_62417", at = @At("TAIL"))
    private void aurora$seamlessCrystalAge(class_1511 entity, class_10014 state,
                                           float tickProgress, CallbackInfo ci) {
        if (!CrystalPrediction.on()) return;
        if (CrystalPrediction.isLocal(entity)) {
            // Local crystals keep their age and record it by entity id.
            SeamlessAges.recordRendered(entity.method_5628(), state.field_53328);
        } else {
            // All other crystals get their age adjusted from what was recorded.
            state.field_53328 = SeamlessAges.apply(entity.method_5628(), state.field_53328);
        }
    }

    /**
     * The crystal model's layer: while Clean View's Old Crystals is on, the one without per-face
     * lighting; the vanilla layer when that one could not be built. With {@code require = 0} a
     * missing target no-ops.
     */
    @ModifyArg(method = "method_3908",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73489(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_11683$class_11792;)V"),
            index = 3, require = 0)
    private class_1921 aurora$oldCrystals(class_1921 layer) {
        final class_1921 old = CleanViewModule.oldCrystals() ? OldCrystals.layer() : null;
        return old != null ? old : layer;
    }
}

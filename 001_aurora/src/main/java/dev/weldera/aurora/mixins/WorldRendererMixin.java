package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.BlockOverlayModule;
import dev.weldera.aurora.optimize.AnchorPrediction;
import dev.weldera.aurora.render.BlockOverlayRenderer;

import net.minecraft.class_11658;
import net.minecraft.class_12074;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over the block-outline draw ({@code method_62210}). A predicted anchor
 * suppresses the outline entirely. Otherwise, while the block overlay module
 * is enabled and drawing, the vanilla outline is cancelled and the overlay is
 * drawn in the pass whose translucency matches the outline's.
 */
@Mixin(class_761.class)
public abstract class WorldRendererMixin {

    /**
     * Both HEAD handlers target the same method. The anchor check is repeated in the second, so
     * the result holds whichever runs first.
     */
    @Inject(method = "method_62210", at = @At("HEAD"), cancellable = true)
    private void aurora$hidePredictedAnchorOutline(class_4597.class_4598 consumers, class_4587 matrices, boolean translucent, class_11658 state, CallbackInfo ci) {
        if (AnchorPrediction.hidesOutline()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_62210", at = @At("HEAD"), cancellable = true)
    private void aurora$blockOverlay(class_4597.class_4598 consumers, class_4587 matrices, boolean translucent, class_11658 state, CallbackInfo ci) {
        BlockOverlayModule mod = BlockOverlayModule.get();
        if (mod == null || !mod.isEnabled() || !mod.draws()) return;
        // A predicted anchor is handled by the hook above.
        if (AnchorPrediction.hidesOutline()) return;
        // Cancelling before the null and translucency checks means that, while the module draws,
        // the vanilla outline never appears in any pass, even with no outline state.
        ci.cancel();
        class_12074 outline = state.field_63083;
        // method_62210 runs for both passes. Drawing only when comp_4933 matches translucent keeps
        // the overlay to one pass.
        if (outline == null || outline.comp_4933() != translucent) return;
        BlockOverlayRenderer.render(consumers, matrices, state.field_63082.field_63078, outline, mod);
    }
}

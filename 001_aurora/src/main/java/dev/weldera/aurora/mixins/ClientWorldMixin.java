/*
 * Lets anchor prediction and the anchor optimizer stop client-side block writes: at the head of
 * the world's method_30092, a non-air write at a suppressed or held position is cancelled and
 * reported as successful.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.AnchorOptimizer;
import dev.weldera.aurora.optimize.AnchorPrediction;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_638.class)
public abstract class ClientWorldMixin
{
    // Non-air block writes at suppressed or held positions are reported as done without being applied.
    @Inject(method = "method_30092",
        at = @At("HEAD"), cancellable = true)
    private void aurora$holdAnchorPrediction(
        class_2338 pos, class_2680 state,
        int flags, int maxUpdateDepth,
        CallbackInfoReturnable<Boolean> cir)
    {
        // Air states (method_26215) always pass through, so removals are never held back.
        if (state.method_26215())
            return;
        // Setting true cancels the write while the caller sees success; the optimizer is asked
        // only when the position is not suppressed.
        if (AnchorPrediction.isSuppressed(pos)
            || AnchorOptimizer.holdsWrite(pos, state))
            cir.setReturnValue(true);
    }

}

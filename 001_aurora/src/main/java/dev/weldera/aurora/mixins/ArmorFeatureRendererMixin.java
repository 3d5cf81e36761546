/*
 * Wraps method_17157 so ArmorRenderContext holds the render state's blocking flag and its
 * field_53460 value while that method runs, and clears it at return. Separately, it cancels
 * method_4169 for a slot when HideArmorModule reports that slot hidden, given whether the state
 * belongs to the local player. Both hooks cast the render state to BlockingState, so every
 * class_10034 reaching them must implement that interface or the cast throws.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.modules.HideArmorModule;
import dev.weldera.aurora.render.ArmorRenderContext;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_970.class)
public abstract class ArmorFeatureRendererMixin {

    @Inject(method = "method_17157", at = @At("HEAD"))
    private void divine$pushContext(class_4587 matrices, class_11659 queue, int light,
                                    class_10034 state, float limbSwing, float limbSwingAmount,
                                    CallbackInfo ci) {
        final BlockingState s = (BlockingState) state;
        // Set at HEAD so draws made during method_17157 can read these values; the RETURN hook
        // below clears them.
        ArmorRenderContext.set(s.divine$isBlocking(), state.field_53460);
    }

    @Inject(method = "method_17157", at = @At("RETURN"))
    private void divine$popContext(class_4587 matrices, class_11659 queue, int light,
                                   class_10034 state, float limbSwing, float limbSwingAmount,
                                   CallbackInfo ci) {
        // Cleared so renders after this method do not see this entity's values.
        ArmorRenderContext.clear();
    }

    @Inject(method = "method_4169",
            at = @At("HEAD"), cancellable = true)
    private void aurora$hideArmor(class_4587 matrices, class_11659 queue, class_1799 stack,
                                  class_1304 slot, int light, class_10034 state, CallbackInfo ci) {
        final HideArmorModule mod = HideArmorModule.get();
        // When get() returns null, the piece renders as normal.
        if (mod != null && mod.hides(slot, ((BlockingState) state).divine$isLocalPlayer())) {
            ci.cancel();
        }
    }
}

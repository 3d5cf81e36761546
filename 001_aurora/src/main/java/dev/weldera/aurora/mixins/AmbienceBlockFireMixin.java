/*
 * Recolours the quads of two blocks while they are rendered. The HEAD injection stores the block
 * state in a thread-local, the ModifyArgs handler on the inner vertex call reads it, since that
 * call's arguments carry no state, and the RETURN injection clears it.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_1920;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_777;
import net.minecraft.class_778;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_778.class)
public abstract class AmbienceBlockFireMixin {
    @Unique private static final ThreadLocal<class_2680> aurora$blockState = new ThreadLocal<>();

    @Inject(method = "method_23073", at = @At("HEAD"))
    private void aurora$captureBlockState(class_1920 world, class_2680 state, class_2338 pos, class_4588 vertexConsumer, class_4587.class_4665 matrixEntry, class_777 quad, @Coerce Object lightmapCache, int overlay, CallbackInfo ci) {
        aurora$blockState.set(state);
    }

    @Inject(method = "method_23073", at = @At("RETURN"))
    private void aurora$clearBlockState(class_1920 world, class_2680 state, class_2338 pos, class_4588 vertexConsumer, class_4587.class_4665 matrixEntry, class_777 quad, @Coerce Object lightmapCache, int overlay, CallbackInfo ci) {
        // Clearing stops a state from one call from applying to vertex calls made outside this
        // method.
        aurora$blockState.remove();
    }

    @ModifyArgs(method = "method_23073", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4588;method_22920(Lnet/minecraft/class_4587$class_4665;Lnet/minecraft/class_777;[FFFFF[II)V"))
    private void aurora$overrideFireColor(Args args) {
        class_2680 state = aurora$blockState.get();
        // With no captured state, the vertex call ran outside the window set up above, so its
        // arguments stay as they are.
        if (state == null) return;
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.fire()) return;
        if (!state.method_27852(class_2246.field_10036) && !state.method_27852(class_2246.field_22089)) return;
        int rgb = m.fireRgb();
        // Arguments 3 to 5 are the three floats after the float array. Each gets one colour
        // channel scaled to 0..1, so 0xFF8000 gives 1.0, about 0.502 and 0.0. The fourth float and
        // the remaining arguments are left untouched.
        args.set(3, ((rgb >> 16) & 0xFF) / 255.0F);
        args.set(4, ((rgb >> 8) & 0xFF) / 255.0F);
        args.set(5, (rgb & 0xFF) / 255.0F);
    }
}

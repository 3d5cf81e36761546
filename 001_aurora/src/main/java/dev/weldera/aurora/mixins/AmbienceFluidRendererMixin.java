/*
 * Tints fluid vertices with the configured water or lava colour. The fluid state is stored in a
 * thread-local at the start of method_3347, read by the ModifyArgs handler on each method_23072
 * call inside it, and removed at its return.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_4588;
import net.minecraft.class_775;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_775.class)
public abstract class AmbienceFluidRendererMixin {
    @Unique private static final ThreadLocal<class_3610> aurora$fluidState = new ThreadLocal<>();

    @Inject(method = "method_3347", at = @At("HEAD"))
    private void aurora$captureFluidState(class_1920 world, class_2338 pos, class_4588 vertexConsumer, class_2680 blockState, class_3610 fluidState, CallbackInfo ci) {
        aurora$fluidState.set(fluidState);
    }

    @Inject(method = "method_3347", at = @At("RETURN"))
    private void aurora$clearFluidState(class_1920 world, class_2338 pos, class_4588 vertexConsumer, class_2680 blockState, class_3610 fluidState, CallbackInfo ci) {
        aurora$fluidState.remove();
    }

    @ModifyArgs(method = "method_3347", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_775;method_23072(Lnet/minecraft/class_4588;FFFFFFFFI)V"))
    private void aurora$overrideFluidVertexColor(Args args) {
        class_3610 state = aurora$fluidState.get();
        // Null means the vertex call ran outside method_3347's capture, so nothing changes.
        if (state == null) return;
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled()) return;
        int rgb;
        // Water is tested first. A fluid that matches neither enabled case keeps its vanilla
        // colour.
        if (m.water() && state.method_15767(class_3486.field_15517)) {
            rgb = m.waterRgb();
        } else if (m.lava() && state.method_15767(class_3486.field_15518)) {
            rgb = m.lavaRgb();
        } else {
            return;
        }
        // Indices 4 to 6 are the fourth to sixth float arguments after the vertex consumer. They
        // take the red, green and blue channels as 0..1; for example, 0x3F76E4 gives about 0.247,
        // 0.463 and 0.894.
        args.set(4, ((rgb >> 16) & 0xFF) / 255.0F);
        args.set(5, ((rgb >> 8) & 0xFF) / 255.0F);
        args.set(6, (rgb & 0xFF) / 255.0F);
    }
}

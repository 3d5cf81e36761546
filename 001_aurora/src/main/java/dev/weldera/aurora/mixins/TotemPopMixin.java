package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.TotemTweaksModule;

import net.minecraft.class_1799;
import net.minecraft.class_4603;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Tweaks the totem pop: scales its size, replaces the 40-tick length
 * constants in {@code method_70938} and {@code method_70939} with the
 * module's length, and optionally centres the pop.
 */
@Mixin(class_4603.class)
public abstract class TotemPopMixin {

    // Pop offsets, zeroed when the pop is centred.
    @Shadow private float field_59974;
    @Shadow private float field_59975;

    /**
     * ordinal 0 scales only the first method_22905 call. All three axes take the same factor, so s
     * = 0.5 halves each one and keeps the proportions.
     */
    @ModifyArgs(
            method = "method_70939",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/class_4587;method_22905(FFF)V")
    )
    private void aurora$popSize(Args args) {
        TotemTweaksModule mod = TotemTweaksModule.get();
        // This is gated on scalesPop alone, unlike the length and centring hooks, which also check
        // isEnabled.
        if (mod == null || !mod.scalesPop()) return;
        float s = mod.popScale();
        args.set(0, ((Float) args.get(0)) * s);
        args.set(1, ((Float) args.get(1)) * s);
        args.set(2, ((Float) args.get(2)) * s);
    }

    /**
     * Every int 40 in method_70938 is replaced, not only the pop length. The three length handlers
     * must agree, or the counters and the curve disagree on the length.
     */
    @ModifyConstant(method = "method_70938", constant = @Constant(intValue = 40))
    private int aurora$popTicks(int vanilla) {
        TotemTweaksModule mod = TotemTweaksModule.get();
        return mod != null && mod.isEnabled() ? mod.popTicks() : vanilla;
    }

    @ModifyConstant(method = "method_70939", constant = @Constant(intValue = 40))
    private int aurora$popTicksRender(int vanilla) {
        TotemTweaksModule mod = TotemTweaksModule.get();
        return mod != null && mod.isEnabled() ? mod.popTicks() : vanilla;
    }

    /**
     * The float 40 in the curve maths is replaced too, so the curve spans the same length as the
     * int counters. popTicks is widened to float.
     */
    @ModifyConstant(method = "method_70939", constant = @Constant(floatValue = 40f))
    private float aurora$popTicksCurve(float vanilla) {
        TotemTweaksModule mod = TotemTweaksModule.get();
        return mod != null && mod.isEnabled() ? mod.popTicks() : vanilla;
    }

    /**
     * Zeroes the pop offsets after they are set, so the totem stays centred.
     * A disabled or missing module leaves the vanilla offsets intact.
     */
    @Inject(method = "method_70938", at = @At("TAIL"))
    private void aurora$centrePop(class_1799 stack, class_5819 random, CallbackInfo ci) {
        // Centring needs the module enabled as well as centrePop. Running at TAIL overwrites
        // offsets that vanilla set earlier in the method.
        TotemTweaksModule mod = TotemTweaksModule.get();
        if (mod != null && mod.isEnabled() && mod.centrePop()) {
            this.field_59974 = 0.0f;
            this.field_59975 = 0.0f;
        }
    }
}

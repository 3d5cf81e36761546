/*
 * Rewrites the first String argument of five static text-visit methods of class_5223 at their head
 * by passing it through AntiAltModule.replaceUsername, so the rest of each method works on the
 * returned string. The hooks share no state, and each one handles a single target method.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AntiAltModule;

import net.minecraft.class_5223;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * One injection per static visit method so the username replacement lands
 * before vanilla walks the String.
 */
@Mixin(class_5223.class)
public abstract class TextVisitFactoryMixin {

    /**
     * With argsOnly and ordinal 0 the hook binds only the first String parameter, so any later
     * String parameter keeps its value.
     */
    @ModifyVariable(
            method = "method_27474",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static String divine$antiAltForwards(String text) {
        return AntiAltModule.replaceUsername(text);
    }

    /**
     * The rewrite is the same for method_27478: the five hooks differ only in their target method
     * and handler name.
     */
    @ModifyVariable(
            method = "method_27478",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static String divine$antiAltBackwards(String text) {
        return AntiAltModule.replaceUsername(text);
    }

    @ModifyVariable(
            method = "method_27479",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static String divine$antiAltFormatted(String text) {
        return AntiAltModule.replaceUsername(text);
    }

    @ModifyVariable(
            method = "method_27472",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static String divine$antiAltFormattedStart(String text) {
        return AntiAltModule.replaceUsername(text);
    }

    @ModifyVariable(
            method = "method_27473",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static String divine$antiAltFormattedReset(String text) {
        return AntiAltModule.replaceUsername(text);
    }
}

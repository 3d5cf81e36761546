package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.TransparentPlayersModule;

import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_922;
import net.minecraft.class_9848;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the model draw in {@code method_4054} as fading when
 * {@link TransparentPlayersModule} applies to the entity, then routes that
 * draw into a translucent render layer and applies the module's alpha to the
 * tint. The redirects use {@code require = 0} so a missing target no-ops.
 */
@Mixin(class_922.class)
public class TransparentPlayersMixin {

    /**
     * The fading flag is set here and read by the method_24302 and tint redirects while this draw
     * runs.
     */
    @Inject(method = "method_4054", at = @At("HEAD"))
    private void aurora$beginFade(class_10042 state, class_4587 matrices, class_11659 queue, class_12075 camera, CallbackInfo ci) {
        TransparentPlayersModule.setFading(TransparentPlayersModule.applies(state));
    }

    /**
     * Clearing it on return keeps later draws outside method_4054 from fading.
     */
    @Inject(method = "method_4054", at = @At("RETURN"))
    private void aurora$endFade(class_10042 state, class_4587 matrices, class_11659 queue, class_12075 camera, CallbackInfo ci) {
        TransparentPlayersModule.setFading(false);
    }

    // Force the translucent flag when the module applies; otherwise the original
    // value is kept.
    @ModifyVariable(
            method = "method_24302",
            at = @At("HEAD"), ordinal = 1, argsOnly = true
    )
    private boolean aurora$forceTranslucent(boolean translucent, class_10042 state) {
        // ordinal = 1 selects the second boolean parameter. The OR can only turn the flag on,
        // never off.
        return translucent || TransparentPlayersModule.applies(state);
    }

    // Swap the render layer for the translucent variant while fading so alpha
    // actually blends.
    @Redirect(
            method = "method_24302",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12249;method_75998(Lnet/minecraft/class_2960;)Lnet/minecraft/class_1921;"),
            require = 0
    )
    private class_1921 aurora$overlayCapableLayer(class_2960 texture) {
        // When not fading, this is the same call the code made before.
        return TransparentPlayersModule.isFading() ? class_12249.method_76000(texture) : class_12249.method_75998(texture);
    }

    // Apply the fade alpha to the mixed tint colour; without this the tint's alpha
    // stays opaque.
    @Redirect(
            method = "method_4054",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9848;method_61322(II)I"),
            require = 0
    )
    private int aurora$fadeTint(int a, int b) {
        // The mix is computed exactly as before, and only its alpha is replaced while fading.
        int mixed = class_9848.method_61322(a, b);
        return TransparentPlayersModule.isFading() ? TransparentPlayersModule.withAlpha(mixed) : mixed;
    }
}

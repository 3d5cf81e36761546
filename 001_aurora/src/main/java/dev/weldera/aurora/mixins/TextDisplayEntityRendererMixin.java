package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.TotemCounterModule;

import net.minecraft.class_2561;
import net.minecraft.class_8138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the text of a text display through
 * {@link TotemCounterModule#decorateDisplayText} before it is laid out.
 */
@Mixin(class_8138.class_8141.class)
public abstract class TextDisplayEntityRendererMixin {

    /**
     * The first text argument is replaced at method entry, so all of method_49057 works with the
     * decorated text.
     */
    @ModifyVariable(
            method = "method_49057",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private class_2561 divine$appendTotemPops(class_2561 text) {
        return TotemCounterModule.decorateDisplayText(text);
    }
}

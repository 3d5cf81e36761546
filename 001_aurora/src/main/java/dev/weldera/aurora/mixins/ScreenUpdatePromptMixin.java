/*
 * Draws the UpdatePrompt over every class_437 at the tail of method_25394, passing the screen's
 * field_22789. Because it runs after the screen's own drawing, the prompt lands on top.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.gui.UpdatePrompt;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class ScreenUpdatePromptMixin {
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void aurora$drawUpdatePrompt(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        UpdatePrompt.renderOverScreen(ctx, ((class_437) (Object) this).field_22789);
    }
}

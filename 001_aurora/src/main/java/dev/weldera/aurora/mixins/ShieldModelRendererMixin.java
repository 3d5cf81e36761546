/*
 * Recolours shields drawn by class_10509's method_65707 while ShieldTweaksModule.colorsShields()
 * is on. The owner comes from the display context. Contexts where method_29998 is true, or
 * field_4317, use class_310's field_1724. field_4323 and field_4320 use
 * ShieldRenderer.consumeFocused, and other contexts get no owner. With an owner and a tint other
 * than -1, ShieldRenderer.render draws the shield tinted, using the shadowed field_55441 and
 * field_61858, and vanilla drawing is cancelled. Every other path leaves vanilla drawing as usual.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.ShieldTweaksModule;
import dev.weldera.aurora.shield.ShieldRenderer;

import net.minecraft.class_10509;
import net.minecraft.class_11659;
import net.minecraft.class_11701;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_600;
import net.minecraft.class_811;
import net.minecraft.class_9323;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10509.class)
public abstract class ShieldModelRendererMixin {
    @Shadow @Final private class_11701 field_61858;
    @Shadow @Final private class_600 field_55441;

    @Inject(method = "method_65707", at = @At("HEAD"), cancellable = true)
    private void aurora$statusColor(
            class_9323 components,
            class_811 displayContext,
            class_4587 matrices,
            class_11659 queue,
            int light,
            int overlay,
            boolean glint,
            int outline,
            CallbackInfo ci
    ) {
        if (!ShieldTweaksModule.colorsShields())
            return;

        class_1657 owner;
        if (displayContext.method_29998() || displayContext == class_811.field_4317) {
            owner = class_310.method_1551().field_1724;
        } else if (displayContext == class_811.field_4323 || displayContext == class_811.field_4320) {
            owner = ShieldRenderer.consumeFocused();
        } else
            return;
        if (owner == null)
            return;

        int tint = ShieldTweaksModule.tintFor(owner);
        // A tint of -1 leaves the shield to vanilla.
        if (tint == -1)
            return;

        ShieldRenderer.render(components, this.field_55441, this.field_61858,
                matrices, queue, light, overlay, glint, tint);
        ci.cancel();
    }
}

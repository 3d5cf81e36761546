package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.GuiTweaksModule;
import dev.weldera.aurora.module.modules.PotionHudModule;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the status effect (potion-icon) drawing in the EFFECTS part's
 * transform, so the icons can be positioned and scaled.
 */
@Mixin(class_329.class)
public class InGameHudEffectsMixin {

    /**
     * Set at HEAD and read at RETURN, so the pop runs only when beginPart reported a push.
     */
    @Unique private boolean aurora$effectsPushed;

    /** The matrix stack is pushed here and popped at RETURN so the transform
     *  covers every draw call the icon loop makes. */
    @Inject(method = "method_1765", at = @At("HEAD"), cancellable = true)
    private void aurora$effectsHead(class_332 ctx, class_9779 counter, CallbackInfo ci) {
        // Cleared first, so a cancel or an early return leaves nothing for the RETURN handler to
        // pop.
        aurora$effectsPushed = false;
        PotionHudModule m = PotionHudModule.get();

        // Potion HUD draws the effects itself and can hide the vanilla icons.
        if (m != null && m.isEnabled() && m.hidesVanilla()) { ci.cancel(); return; }

        if (GuiTweaksModule.partHiddenInPlay(GuiTweaksModule.Key.EFFECTS)) {
            ci.cancel();
            return;
        }

        // Size the part from the visible icons: beneficial effects on one row,
        // harmful ones on a second.
        int good = 0, bad = 0;
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            for (class_1293 effect : client.field_1724.method_6026()) {
                // Effects failing method_5592 are not counted, so they add no width or row.
                if (!effect.method_5592()) continue;
                if (effect.method_5579().comp_349().method_5573()) good++; else bad++;
            }
        }
        // With no counted icons the part is never begun, so nothing is pushed.
        if (good + bad == 0) return;
        int columns = Math.max(good, bad);
        // For example, 3 beneficial and 1 harmful effect give 3 columns and 2 rows: a 75 by 52 box
        // at x = width - 75.
        int rows = (good > 0 && bad > 0) ? 2 : 1;
        // Anchored at the top right; each icon slot is 25 wide and 26 tall.
        aurora$effectsPushed = GuiTweaksModule.beginPart(ctx, GuiTweaksModule.Key.EFFECTS,
            ctx.method_51421() - 25 * columns, 1, 25 * columns, 26 * rows, false);
    }

    /** Pops the state {@link #aurora$effectsHead} pushed. */
    @Inject(method = "method_1765", at = @At("RETURN"))
    private void aurora$effectsReturn(class_332 ctx, class_9779 counter, CallbackInfo ci) {
        if (aurora$effectsPushed) {
            ctx.method_51448().popMatrix();
            aurora$effectsPushed = false;
        }
    }
}

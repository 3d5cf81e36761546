/*
 * Wraps the XP bar's draw method in a head hook and a return hook. The head hook sends the bar's
 * screen position and its 182 by 5 size to GuiTweaksModule.beginPart. It records in a per-instance
 * flag whether that pushed a matrix, and the return hook pops the matrix only when the flag is
 * set. Each push is popped once: on the return path or, when the bar is hidden, inside the head
 * hook itself.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_1041;
import net.minecraft.class_11223;
import net.minecraft.class_11224;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the XP bar so GuiTweaksModule can move or hide it like the other gameplay widgets.
 */
@Mixin(class_11224.class)
public class ExperienceBarMixin {

    /**
     * Set only while a matrix pushed by beginPart is still on the stack, and cleared at every pop
     * so a later draw cannot pop it a second time.
     */
    @Unique private boolean aurora$xpPushed;

    @Inject(method = "method_70865", at = @At("HEAD"), cancellable = true)
    private void aurora$xpHead(class_332 ctx, class_9779 tickCounter, CallbackInfo ci) {
        var self = (class_11223) (Object) this;
        class_1041 window = class_310.method_1551().method_22683();
        aurora$xpPushed = GuiTweaksModule.beginPart(ctx, GuiTweaksModule.Key.EXPERIENCE,
            self.method_70864(window), self.method_70867(window), 182, 5, true);
        // Cancelling at the head returns before the return hook can run, so any matrix beginPart
        // pushed for a hidden bar has to be popped here.
        if (GuiTweaksModule.partHiddenInPlay(GuiTweaksModule.Key.EXPERIENCE)) {
            if (aurora$xpPushed) ctx.method_51448().popMatrix();
            aurora$xpPushed = false;
            ci.cancel();
        }
    }

    @Inject(method = "method_70865", at = @At("RETURN"))
    private void aurora$xpReturn(class_332 ctx, class_9779 tickCounter, CallbackInfo ci) {
        if (aurora$xpPushed) {
            ctx.method_51448().popMatrix();
            aurora$xpPushed = false;
        }
    }
}

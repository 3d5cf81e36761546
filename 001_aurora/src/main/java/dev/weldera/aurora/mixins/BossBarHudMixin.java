/*
 * Wraps method_1796 with GuiTweaksModule's BOSSBAR part. At HEAD, beginPart is given a box sized
 * to the current bar count and reports whether it pushed a matrix; at RETURN, that matrix is
 * popped. aurora$bossPushed carries that fact between the two hooks. When the part is hidden in
 * play, the render is cancelled and any push is undone at once.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.GuiTweaksModule;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_332;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places the boss bar part; the mixin owns its own matrix push/pop around the render.
 */
@Mixin(class_337.class)
public class BossBarHudMixin {

    @Shadow @Final Map<UUID, class_345> field_2060;

    @Unique private boolean aurora$bossPushed;

    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void aurora$bossHead(class_332 ctx, CallbackInfo ci) {
        final int bars = this.field_2060.size();
        // With no bars, beginPart is not called and nothing is pushed.
        if (bars == 0) return;
        // y 12, 182 wide and 19 tall per bar, centered on the 182-wide track.
        this.aurora$bossPushed = GuiTweaksModule.beginPart(
            ctx, GuiTweaksModule.Key.BOSSBAR, ctx.method_51421() / 2 - 91, 12, 182, 19 * bars, false);
        // Example: two bars give a 38-tall box, and a 320-wide screen puts its left edge at 160 -
        // 91 = 69.
        if (GuiTweaksModule.partHiddenInPlay(GuiTweaksModule.Key.BOSSBAR)) {
            if (this.aurora$bossPushed) ctx.method_51448().popMatrix();
            this.aurora$bossPushed = false;
            // Cancelling at HEAD skips the RETURN hook, so the pop has to happen here instead.
            ci.cancel();
        }
    }

    @Inject(method = "method_1796", at = @At("RETURN"))
    private void aurora$bossReturn(class_332 ctx, CallbackInfo ci) {
        // The flag is reset so a later frame that skips beginPart does not pop again.
        if (this.aurora$bossPushed) {
            ctx.method_51448().popMatrix();
            this.aurora$bossPushed = false;
        }
    }
}

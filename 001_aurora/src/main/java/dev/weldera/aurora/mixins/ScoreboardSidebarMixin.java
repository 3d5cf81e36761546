/*
 * Lets the GuiTweaksModule scoreboard part hide, transform or recolour the sidebar drawn by
 * class_329's method_1757. The HEAD hook reports the anchor. It then cancels drawing for a hidden
 * part or pushes a matrix and applies the part's transform. The RETURN hook pops only what HEAD
 * pushed. A redirect swaps the colour of method_25294 fills.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.ModuleManager;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_266;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public class ScoreboardSidebarMixin {
    /**
     * Reset at every HEAD, so a cancelled or default draw never makes the RETURN hook pop a matrix
     * it did not push.
     */
    @Unique
    private boolean aurora$sidebarPushed;

    @Inject(method = "method_1757", at = @At("HEAD"), cancellable = true)
    private void aurora$sidebarHead(class_332 ctx, class_266 objective, CallbackInfo ci) {
        aurora$sidebarPushed = false;
        GuiTweaksModule.Part p = GuiTweaksModule.partOrNull(GuiTweaksModule.Key.SCOREBOARD);
        if (p == null)
            return;
        int[] b = p.getLastBounds();
        // The anchor uses last frame's bounds, with b[2] as width and b[3] as height. For example,
        // dimensions 400 and 300 with width 100 give x = 400 - 100 - 3 = 297 and y = 100.
        p.reportAnchor(ctx.method_51421() - b[2] - 3, ctx.method_51443() / 3, b[2], b[3]);
        // While editing, a hidden part still draws.
        if (p.hidden() && !ModuleManager.editing()) {
            ci.cancel();
            return;
        }
        if (p.isDefault())
            return;
        ctx.method_51448().pushMatrix();
        aurora$sidebarPushed = true;
        p.applyTransform(ctx);
    }

    @Inject(method = "method_1757", at = @At("RETURN"))
    private void aurora$sidebarReturn(class_332 ctx, class_266 objective, CallbackInfo ci) {
        if (aurora$sidebarPushed) {
            ctx.method_51448().popMatrix();
            aurora$sidebarPushed = false;
        }
    }

    /**
     * require = 0 lets the mixin apply even when no such fill call is found.
     */
    @Redirect(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25294(IIIII)V"), require = 0)
    private void aurora$sidebarBackground(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        GuiTweaksModule m = GuiTweaksModule.get();
        ctx.method_25294(x1, y1, x2, y2, (m != null && m.scoreboardBackgroundActive()) ? m.scoreboardBackgroundArgb() : color);
    }
}

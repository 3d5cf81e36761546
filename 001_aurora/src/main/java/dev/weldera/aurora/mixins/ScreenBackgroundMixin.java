/*
 * Replaces class_437's method_25420 background in three cases, checked in order. A GlassScreen
 * draws a Glass ground from glassGround when mc.field_1687 is set, and the AuroraBackdrop
 * otherwise. With field_1687 set, every other screen except class_465, class_408 and
 * HudEditorScreen gets a Glass ground under its class_4264 and class_357 buttons, plus Glass.mark.
 * Without field_1687, screens other than class_442 get the backdrop and a mark. Each replaced case
 * cancels the vanilla background. Exempt screens, and a null mc outside GlassScreen, keep it.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.gui.AuroraBackdrop;
import dev.weldera.aurora.gui.Glass;
import dev.weldera.aurora.gui.GlassScreen;
import dev.weldera.aurora.gui.HudEditorScreen;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_408;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public class ScreenBackgroundMixin {
    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void aurora$menuBackdrop(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_437 self = (class_437) (Object) this;

        if (self instanceof GlassScreen gs) {
            if (mc != null && mc.field_1687 != null) {
                // The five values go to Glass.ground in the same order the button loop uses. A
                // null array draws nothing, but vanilla is still cancelled.
                int[] g = gs.glassGround();
                if (g != null)
                    Glass.ground(ctx, g[0], g[1], g[2], g[3], g[4]);
            } else {
                AuroraBackdrop.render(ctx, self.field_22789, self.field_22790);
            }
            ci.cancel();
            return;
        }

        if (mc == null)
            return;

        if (mc.field_1687 != null) {
            if (self instanceof class_465 || self instanceof class_408
                    || self instanceof HudEditorScreen)
                return;

            for (class_339 wg : Screens.getButtons(self)) {
                // Hidden and zero-size widgets are skipped. The fifth value is capped at 6, so
                // height 20 gives 6 and height 8 gives 4.
                if (wg.field_22764 && wg.method_25368() > 0 && wg.method_25364() > 0
                        && (wg instanceof class_4264 || wg instanceof class_357))
                    Glass.ground(ctx, wg.method_46426(), wg.method_46427(), wg.method_25368(),
                            wg.method_25364(), Math.min(6, wg.method_25364() / 2));
            }
            Glass.mark(ctx);
            ci.cancel();
            return;
        }

        if (self instanceof class_442)
            return;
        AuroraBackdrop.render(ctx, self.field_22789, self.field_22790);
        Glass.mark(ctx);
        ci.cancel();
    }
}

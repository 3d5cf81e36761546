/*
 * Restyles class_357's method_48579 by redirecting its first two method_52707 draws. The first
 * becomes a rounded track with a fill covering field_22753 of its width, and the second becomes a
 * rounded handle. The original pipeline, texture and colour are ignored, and field_22763 picks the
 * enabled or greyed look.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.weldera.aurora.gui.Glass;
import dev.weldera.aurora.gui.Round;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_357.class)
public class SliderWidgetMixin {
    @Shadow protected double field_22753;

    @Redirect(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V", ordinal = 0))
    private void aurora$drawTrack(class_332 ctx, RenderPipeline pipeline, class_2960 texture, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        class_339 self = (class_339) (Object) this;
        boolean hovered = self.method_49606() || self.method_25370();
        boolean on = self.field_22763;
        int r = Math.min(6, h / 2);
        // When Glass is ready, the track is a Glass card that only shows hover while enabled.
        // Otherwise two Round rects stand in, a dark base with a translucent overlay on top.
        if (Glass.ready())
            Glass.of(ctx).rect(x, y, w, h).radius(r).style(on ? Glass.CARD : Glass.CARD_OFF)
                    .hover(hovered && on ? 1f : 0f).submit();
        else {
            int base = on ? (hovered ? 0x24FFFFFF : 0x14FFFFFF) : 0x14FFFFFF;
            Round.rect(ctx, x, y, w, h, r, 0xC00E1018);
            Round.rect(ctx, x, y, w, h, r, base);
        }
        if (on) {
            // field_22753 acts as a fraction of the width, so 0.25 of 80 rounds to 20 px. Math.min
            // keeps the fill within w.
            int fill = (int) Math.round(field_22753 * w);
            if (fill > 0)
                Round.rect(ctx, x, y, Math.min(fill, w), h, r, 0x33B794F6);
        }
    }

    @Redirect(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V", ordinal = 1))
    private void aurora$drawHandle(class_332 ctx, RenderPipeline pipeline, class_2960 texture, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        class_339 self = (class_339) (Object) this;
        // Handles at least 12 px tall get a 3 px inset: h = 20 gives height 14 and radius 3.
        // Shorter ones inset 1 px and never fall below 1 px.
        int inset = h >= 12 ? 3 : 1;
        int kh = Math.max(1, h - inset * 2);
        Round.rect(ctx, x, y + inset, w, kh, Math.min(3, kh / 2), self.field_22763 ? 0xFFEDEFF7 : 0xFF666D88);
    }
}

/*
 * Replaces the vanilla background draw of pressable widgets. It reads position, size, hover or
 * focus, and active state, then draws a rounded card with Glass when Glass is ready or two Round
 * rectangles otherwise. The vanilla draw is cancelled in both cases.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.gui.Glass;
import dev.weldera.aurora.gui.Round;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skins every pressable widget at the draw call while leaving layout and
// input handling untouched.
@Mixin(net.minecraft.class_4264.class)
public class PressableWidgetMixin {

	@Inject(method = "method_75794", at = @At("HEAD"), cancellable = true)
	private void aurora$drawAuroraButton(class_332 ctx, CallbackInfo ci) {
		net.minecraft.class_339 self = (net.minecraft.class_339) (Object) this;
		int x = self.method_46426();
		int y = self.method_46427();
		int w = self.method_25368();
		int h = self.method_25364();
		// Zero or negative sizes fall through to the vanilla draw without cancelling.
		if (w <= 0 || h <= 0) return;

		boolean hovered = self.method_49606() || self.method_25370();
		boolean on = self.field_22763;

		// The corner radius is capped at 6 and at half the height, so a button 10 pixels high gets
		// radius 5.
		int r = Math.min(6, h / 2);
		if (Glass.ready()) {
			Glass.of(ctx).rect(x, y, w, h).radius(r).style(on ? Glass.CARD : Glass.CARD_OFF).hover(hovered && on ? 1f : 0f).submit();
			ci.cancel();
			return;
		}
		int base = on ? (hovered ? 0x24FFFFFF : 0x14FFFFFF) : 0x14FFFFFF;
		Round.rect(ctx, x, y, w, h, r, 0xFF0E1018);
		Round.rect(ctx, x, y, w, h, r, base);
		ci.cancel();
	}
}

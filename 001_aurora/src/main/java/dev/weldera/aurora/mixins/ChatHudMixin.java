/*
 * Hooks two methods. The message passed to method_44811 is rewritten at HEAD, first by
 * AntiAltModule.replaceInChat and then by ChatModule.decorate, while ChatModule.checkMention sees
 * the unmodified text. The render method method_75804 is cancelled when chat is hidden by
 * ChatModule or by a hidden CHAT part outside the editor, unless the chat screen is open.
 * Otherwise it is wrapped in the part's transform, and aurora$chatPushed pairs the HEAD push with
 * the RETURN pop.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.ModuleManager;
import dev.weldera.aurora.module.modules.AntiAltModule;
import dev.weldera.aurora.module.modules.ChatModule;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatHudMixin {
	@ModifyVariable(method = "method_44811", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private class_2561 divine$spoofChatName(class_2561 message) {
		final AntiAltModule mod = AntiAltModule.get();
		// A null AntiAltModule passes the message through unchanged to the decorate step.
		class_2561 out = mod != null ? mod.replaceInChat(message) : message;
		final ChatModule chat = ChatModule.get();
		if (chat != null) {
			chat.checkMention(message); // checked on the original message, before decoration
			// decorate receives the AntiAlt output, so decoration applies to the replaced text.
			out = chat.decorate(out);
		}
		return out;
	}

	@Unique private boolean aurora$chatPushed;

	@Inject(method = "method_75804", at = @At("HEAD"), cancellable = true)
	private void aurora$hideChat(class_332 ctx, class_327 tr, int currentTick, int mouseX, int mouseY, boolean focused, boolean hovered, CallbackInfo ci) {
		final class_310 mc = class_310.method_1551();
		final boolean onChat = mc.field_1755 instanceof class_408;
		// While the editor is open a hidden chat part still shows so it can be placed.
		final boolean hiddenPart = GuiTweaksModule.partHidden(GuiTweaksModule.Key.CHAT) && !ModuleManager.editing();
		// Chat renders when neither hide source is active, or whenever the chat screen is open;
		// for example, hidden chat still shows while typing.
		if (!(ChatModule.chatHidden() || hiddenPart) || onChat) {
			this.aurora$placeChat(ctx);
			return;
		}
		// Cancelling skips both placeChat and the RETURN hook, so nothing is pushed or popped this
		// frame.
		ci.cancel();
	}

	/**
	 * Reports the chat part's anchor and, if the part is moved from its default, pushes its matrix
	 * around the whole chat render; the matrix is popped at RETURN.
	 */
	@Unique
	private void aurora$placeChat(class_332 ctx) {
		// Reset first so an early return below leaves nothing for the RETURN hook to pop.
		this.aurora$chatPushed = false;
		final GuiTweaksModule.Part part = GuiTweaksModule.partOrNull(GuiTweaksModule.Key.CHAT);
		if (part == null) return;
		final int[] b = part.getLastBounds();
		// The anchor sits at x 2, 48 above the bottom edge; a 240-tall screen gives y 192. The
		// size comes from entries 2 and 3 of the last recorded bounds.
		part.reportAnchor(2, ctx.method_51443() - 48, b[2], b[3]);
		// At its default placement the part renders untransformed, so no push is needed.
		if (part.isDefault()) return;
		// The push comes before applyTransform so that the RETURN pop undoes the transform.
		ctx.method_51448().pushMatrix();
		this.aurora$chatPushed = true;
		part.applyTransform(ctx);
	}

	@Inject(method = "method_75804", at = @At("RETURN"))
	private void aurora$chatReturn(class_332 ctx, class_327 tr, int currentTick, int mouseX, int mouseY, boolean focused, boolean hovered, CallbackInfo ci) {
		if (this.aurora$chatPushed) {
			ctx.method_51448().popMatrix();
			this.aurora$chatPushed = false;
		}
	}
}

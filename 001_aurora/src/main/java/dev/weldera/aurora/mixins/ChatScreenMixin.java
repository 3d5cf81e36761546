package dev.weldera.aurora.mixins;

import dev.weldera.aurora.chat.EmojiSuggest;

import net.minecraft.class_11908;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat-field emoji strip and emoji autocomplete.
 */
@Mixin(class_408.class)
public abstract class ChatScreenMixin {

    @Shadow @Final protected class_342 field_2382;

    /**
     * Runs at TAIL so the strip draws over the screen. Suggestions refresh every frame from the
     * field's text and method_1881 value.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void aurora$emojiStrip(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        EmojiSuggest.update(this.field_2382.method_1882(), this.field_2382.method_1881());
        EmojiSuggest.render(ctx, ((class_408) (Object) this).field_22790);
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void aurora$emojiKeys(class_11908 input, CallbackInfoReturnable<Boolean> cir) {
        // With the strip closed, every key passes through untouched.
        if (!EmojiSuggest.open()) return;
        // Only while the strip is open does Enter complete instead of send — otherwise chatting
        // must behave exactly as vanilla.
        switch (input.comp_4795()) {
            case 258 /* GLFW_KEY_TAB */, 257 /* GLFW_KEY_ENTER */ -> {
                final String next = EmojiSuggest.complete(this.field_2382.method_1882(), this.field_2382.method_1881());
                // With no completion, the key is left unconsumed, so vanilla handles Tab or Enter
                // as usual.
                if (next == null) return;
                this.field_2382.method_1852(next);
                // Put the caret where the completion says it belongs.
                this.field_2382.method_1883(EmojiSuggest.caret(), false);
                EmojiSuggest.close();
                // Consuming the key stops vanilla from also sending the message on Enter.
                cir.setReturnValue(true);
            }
            // The arrow keys move the strip selection instead of the caret, and the keys are
            // consumed.
            case 262 /* right */ -> { EmojiSuggest.move(1); cir.setReturnValue(true); }
            case 263 /* left */ -> { EmojiSuggest.move(-1); cir.setReturnValue(true); }
            // Consumed so that only the strip is dismissed and the chat screen stays open.
            case 256 /* esc — closes the chat screen in vanilla */ -> { EmojiSuggest.dismiss(); cir.setReturnValue(true); }
            default -> {}
        }
    }
}

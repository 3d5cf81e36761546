package dev.weldera.aurora.mixins;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.weldera.aurora.gui.AuroraBackdrop;
import dev.weldera.aurora.gui.Glass;
import dev.weldera.aurora.gui.UpdateReadyScreen;
import dev.weldera.aurora.util.Updater;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_442;
import net.minecraft.class_8020;
import net.minecraft.class_8519;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the title screen ourselves: the Aurora backdrop replaces the vanilla
 * background, the AURORA wordmark replaces the vanilla logo, and the vanilla
 * text draws and splash are suppressed.
 *
 * <p>While an update is ready, the first title-screen frame opens the
 * {@link UpdateReadyScreen} prompt once; afterwards the ready line is drawn
 * near the bottom of the screen.
 */
@Mixin(class_442.class)
public class TitleScreenMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void aurora$updateNotice(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // An empty string means no update is ready. The field must not be null here, or isEmpty
        // throws.
        String ready = Updater.ready;
        if (ready.isEmpty()) return;
        class_442 self = (class_442) (Object) this;
        // The flag keeps the prompt to a single opening. Returning early skips the ready line on
        // the frame the screen is replaced.
        if (!Updater.promptShown) {
            Updater.promptShown = true;
            class_310.method_1551().method_1507(new UpdateReadyScreen(self));
            return;
        }
        // Centred at half width, 34 px above the bottom: on an 854x480 screen that is x 427, y
        // 446. 0xFFD8A8FF carries a full alpha byte.
        ctx.method_25300(class_310.method_1551().field_1772, ready, self.field_22789 / 2, self.field_22790 - 34, 0xFFD8A8FF);
    }

    /**
     * Cancelling at HEAD means no vanilla background is drawn at all; only the backdrop shows.
     */
    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void aurora$background(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_442 self = (class_442) (Object) this;
        AuroraBackdrop.render(ctx, self.field_22789, self.field_22790);
        Glass.mark(ctx);
        ci.cancel();
    }

    /**
     * require = 0 lets the mixin apply even if this call is missing, in which case the vanilla
     * logo draws. original is never called, so the vanilla logo is not drawn.
     */
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8020;method_48209(Lnet/minecraft/class_332;IF)V"),
            require = 0
    )
    private void aurora$logo(class_8020 drawer, class_332 ctx, int width, float alpha, Operation<Void> original) {
        AuroraBackdrop.wordmark(ctx, width);
    }

    /**
     * This covers the logo overload with a colour argument. Its alpha and colour are ignored.
     */
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8020;method_48210(Lnet/minecraft/class_332;IFI)V"),
            require = 0
    )
    private void aurora$logoAlpha(class_8020 drawer, class_332 ctx, int width, float alpha, int color, Operation<Void> original) {
        AuroraBackdrop.wordmark(ctx, width);
    }

    /**
     * Every method_25303 call inside method_25394 is swallowed, not just the branding line.
     */
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V"),
            require = 0
    )
    private void aurora$hideVanillaText(class_332 ctx, class_327 tr, String text, int x, int y, int color, Operation<Void> original) {
        // no-op: the wordmark carries the branding
    }

    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8519;method_51453(Lnet/minecraft/class_332;ILnet/minecraft/class_327;F)V"),
            require = 0
    )
    private void aurora$splash(class_8519 splash, class_332 ctx, int width, class_327 tr, float alpha, Operation<Void> original) {
        // no-op: the splash text is not drawn
    }
}

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.input.FreeLook;
import dev.weldera.aurora.module.modules.CleanViewModule;
import dev.weldera.aurora.module.modules.RendersModule;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityMixin {

    /**
     * Skips spawning the sprinting particle trail when CleanViewModule hides it.
     */
    @Inject(method = "method_5839", at = @At("HEAD"), cancellable = true)
    private void divine$hideSprintDust(CallbackInfo ci) {
        // get() may return null, so the null check must come before asking the module anything.
        var mod = CleanViewModule.get();
        // Cancelling at HEAD skips the whole vanilla method, not just part of the trail.
        if (mod != null && mod.hideSprintDust()) ci.cancel();
    }

    @Inject(method = "method_5851", at = @At("HEAD"), cancellable = true)
    private void aurora$glowPlayers(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; when shouldGlow is false the vanilla result stands, so this
        // hook never switches glowing off.
        if (RendersModule.shouldGlow((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    // Entities glowing through RendersModule use its glow colour instead of their team colour.
    @Inject(method = "method_22861", at = @At("HEAD"), cancellable = true)
    private void aurora$glowColor(CallbackInfoReturnable<Integer> cir) {
        if (RendersModule.shouldGlow((class_1297) (Object) this)) cir.setReturnValue(RendersModule.glowColor());
    }

    /**
     * During an own emote the mouse turns free look, not the player, so what the player faced is
     * kept until FreeLook writes the free-look angles back at the emote's end.
     */
    @Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
    private void aurora$freeLookTurn(double deltaX, double deltaY, CallbackInfo ci) {
        if (!FreeLook.owns(this)) return;
        FreeLook.look(deltaX, deltaY);
        ci.cancel();
    }
}

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.modules.DamageTintModule;
import dev.weldera.aurora.module.modules.HideArmorModule;
import dev.weldera.aurora.module.modules.ShieldTweaksModule;
import dev.weldera.aurora.module.modules.TransparentPlayersModule;
import dev.weldera.aurora.render.ArmorRenderContext;

import net.minecraft.class_10034;
import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the blocking state around each armor render and cancels the pieces that the hide-armor
 * module hides.
 */
@Mixin(class_970.class)
public abstract class ArmorFeatureRendererMixin {

    /**
     * Set at HEAD so armor drawn within this call can read the context. The state must implement
     * BlockingState, or the cast throws.
     */
    @Inject(method = "method_17157", at = @At("HEAD"))
    private void divine$pushContext(class_4587 matrices, class_11659 queue, int light,
                                    class_10034 state, float limbSwing, float limbSwingAmount,
                                    CallbackInfo ci) {
        final BlockingState s = (BlockingState) state;
        ArmorRenderContext.set(s.divine$isBlocking(), state.field_53460);
    }

    /**
     * Clears the context so it never leaks into a later render.
     */
    @Inject(method = "method_17157", at = @At("RETURN"))
    private void divine$popContext(class_4587 matrices, class_11659 queue, int light,
                                   class_10034 state, float limbSwing, float limbSwingAmount,
                                   CallbackInfo ci) {
        ArmorRenderContext.clear();
    }

    @Inject(method = "method_4169",
            at = @At("HEAD"), cancellable = true)
    private void aurora$hideArmor(class_4587 matrices, class_11659 queue, class_1799 stack,
                                  class_1304 slot, int light, class_10034 state, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole piece for this slot. The module decides per slot and
        // per whether the rendered entity is the local player.
        final HideArmorModule mod = HideArmorModule.get();
        if (mod != null && mod.hides(slot, ((BlockingState) state).divine$isLocalPlayer())) {
            ci.cancel();
        }
    }

    /**
     * The colour each armour model is submitted with, read against the context set above: the
     * shield tint while the wearer blocks, the hurt flash while hurt (trims, drawn from their atlas
     * sprite, only when asked for) and Transparent Players' armour alpha. With {@code require = 0}
     * a missing target no-ops, as in TransparentPlayersMixin.
     */
    @ModifyArg(method = "method_4169",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73490(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_1058;ILnet/minecraft/class_11683$class_11792;)V"),
            index = 6, require = 0)
    private int aurora$armorColor(class_3879<?> model, Object state, class_4587 matrices, class_1921 layer, int light,
                                  int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumb) {
        final ArmorRenderContext.State ctx = ArmorRenderContext.get();
        if (ctx == null) return color;
        if (ctx.blocking() && ShieldTweaksModule.armorTintEnabled()) color = ShieldTweaksModule.blendArmor(color);
        final DamageTintModule tint = DamageTintModule.get();
        if (ctx.hurt() && tint != null && (sprite == null ? tint.tintArmor() : tint.tintTrims())) {
            // Toward the flash colour by its alpha, as the overlay mixes it into the skin; the piece keeps its alpha.
            final int flash = tint.flashColorArgb();
            color = AmbienceColors.lerpArgb(color, color & 0xFF000000 | flash & 0x00FFFFFF, (flash >>> 24) / 255f);
        }
        final boolean self = state instanceof BlockingState s && s.divine$isLocalPlayer();
        if (TransparentPlayersModule.fadesArmor() && TransparentPlayersModule.appliesTo(self, ctx.hurt())) {
            color = TransparentPlayersModule.withArmorAlpha(color);
        }
        return color;
    }
}

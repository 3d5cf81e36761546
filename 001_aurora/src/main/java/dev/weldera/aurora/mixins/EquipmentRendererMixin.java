package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.modules.DamageTintModule;
import dev.weldera.aurora.module.modules.ShieldTweaksModule;
import dev.weldera.aurora.module.modules.TransparentPlayersModule;
import dev.weldera.aurora.render.ArmorRenderContext;

import net.minecraft.class_1058;
import net.minecraft.class_10197;
import net.minecraft.class_11683;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * The equipment renderer that the armor feature hands each piece to: it submits the armour layers,
 * the glint and the trim.
 */
@Mixin(class_10197.class)
public abstract class EquipmentRendererMixin {

    /**
     * The colour each armour model is submitted with, read against the context that
     * ArmorFeatureRendererMixin sets around the armor render (null for any other equipment): the
     * shield tint while the wearer blocks, the hurt flash while hurt (trims, drawn from their atlas
     * sprite, only when asked for) and Transparent Players' armour alpha. With {@code require = 0}
     * a missing target no-ops, as in TransparentPlayersMixin.
     */
    @ModifyArg(method = "method_64078(Lnet/minecraft/class_10186$class_10190;Lnet/minecraft/class_5321;Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11785;method_73490(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_1058;ILnet/minecraft/class_11683$class_11792;)V"),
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

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cosmetics.CapeManager;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.module.modules.AntiAltModule;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides player skin textures: the AntiAlt spoofed skin for the local player, and custom or
 * hidden capes chosen through cosmetics.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {

    /**
     * Runs at HEAD so the spoofed value replaces the result outright. Only the instance equal to
     * mc.field_1724 is changed; every other player keeps its own textures.
     */
    @Inject(method = "method_52814", at = @At("HEAD"), cancellable = true)
    private void divine$spoofSkin(CallbackInfoReturnable<class_8685> cir) {
        AntiAltModule mod = AntiAltModule.get();
        if (mod == null) return;
        class_8685 spoofed = mod.spoofedSkin();
        if (spoofed == null) return;

        class_310 mc = class_310.method_1551();
        if (((class_742) (Object) this) == mc.field_1724) cir.setReturnValue(spoofed);
    }

    /**
     * When the HEAD handler has set a value, the method returns early and this RETURN handler does
     * not run, so the cape is only applied to unspoofed results.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void aurora$customCape(CallbackInfoReturnable<class_8685> cir) {
        class_742 self = (class_742) (Object) this;
        class_310 mc = class_310.method_1551();
        boolean isSelf = self == mc.field_1724;
        String cape = Cosmetics.capeFor(self.method_5667(), isSelf);
        // A null or blank cape from capeFor means the original textures stay.
        if (cape == null || cape.isBlank()) return;

        class_8685 base = cir.getReturnValue();
        // With no original result there are no textures to rebuild from.
        if (base == null) return;

        // "-none-" is a reserved value, not a cape key.
        if ("-none-".equals(cape)) {
            // Hide the cape; the elytra texture is kept.
            cir.setReturnValue(class_8685.method_74884(base.comp_1626(), null, base.comp_1628(), base.comp_1629()));
            return;
        }

        // A listed name is read as it stands, anything else by its key. If no texture is found,
        // the original cape stays.
        class_2960 tex = CapeManager.texture(CapeManager.names().contains(cape) ? cape : CapeManager.key(cape));
        if (tex == null) return;
        // The custom texture is used for both the cape and the elytra.
        CapeManager.CapeAsset asset = new CapeManager.CapeAsset(tex);
        cir.setReturnValue(class_8685.method_74884(base.comp_1626(), asset, asset, base.comp_1629()));
    }
}

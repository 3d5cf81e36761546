package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cobweb.CobwebTextureResolver;
import dev.weldera.aurora.shield.GreyscaleTextures;

import net.minecraft.class_3300;
import net.minecraft.class_3304;
import net.minecraft.class_4011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3304.class)
public class ReloadableResourceManagerImplMixin {
    /**
     * Runs at HEAD so the cobweb resolver learns of the reload before any reload work starts; this
     * manager is passed on as class_3300. The shields' greyscale copies are built again from the
     * reloaded textures.
     */
    @Inject(method = "method_18232", at = @At("HEAD"))
    private void divine$onReloadStart(CallbackInfoReturnable<class_4011> cir) {
        CobwebTextureResolver.beginReload((class_3300) (Object) this);
        GreyscaleTextures.invalidate();
    }
}

package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cobweb.CobwebTextureResolver;
import dev.weldera.aurora.module.modules.CobwebModule;

import java.lang.reflect.Field;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_7764;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fades the cobweb sprite's pixels once its contents have been built, scaling
 * every visible pixel's alpha by the module's configured alpha, then marks the
 * sprite as having translucent pixels. Any non-cobweb sprite returns after a
 * single target check.
 */
@Mixin(class_7764.class)
public abstract class SpriteContentsMixin {

    @Shadow @Final class_2960 field_40536;
    @Shadow @Final private class_1011 field_40539;

    @Inject(
            method = "<init>(Lnet/minecraft/class_2960;Lnet/minecraft/class_7771;Lnet/minecraft/class_1011;Ljava/util/Optional;Ljava/util/List;Ljava/util/Optional;)V",
            at = @At("TAIL")
    )
    private void divine$fadeCobwebSprite(CallbackInfo ci) {
        CobwebModule mod = CobwebModule.get();
        // The target check comes first, so any other sprite costs one lookup and leaves the
        // module's bake state untouched.
        if (mod == null || !CobwebTextureResolver.isTarget(this.field_40536)) return;
        // Always record the bake; the fade itself only runs when the module is on.
        mod.markBaked();
        if (!mod.isEnabled()) return;
        double alpha = mod.getAlpha();
        // An alpha of 0.999 or more counts as opaque, so the pixels are not rewritten.
        if (alpha >= 0.999) return;
        try {
            int w = this.field_40539.method_4307(), h = this.field_40539.method_4323();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = this.field_40539.method_61940(x, y);
                    // The unsigned shift keeps alpha in 0..255 even when the top bit is set:
                    // 0xFF000000 gives 255, not -1.
                    int a = argb >>> 24;
                    if (a == 0) continue; // fully transparent pixels stay
                    // The cast truncates toward zero. With a = 255 and alpha 0.5, na is 127. With
                    // alpha 0, every visible pixel becomes fully transparent.
                    int na = (int) (a * alpha);
                    // Only the alpha byte is replaced. The masked RGB bits stay as they were.
                    this.field_40539.method_61941(x, y, (na << 24) | (argb & 0x00FFFFFF));
                }
            }
        } catch (Exception e) {
            // Never let a fade failure break a resource reload: leave the sprite opaque.
            LoggerFactory.getLogger("Aurora/Cobweb")
                    .warn("[cobweb] could not fade cobweb sprite, leaving it opaque", e);
            return;
        }
        // Mark the sprite translucent by setting any public boolean field whose name
        // ends in "hasTranslucentPixels"; a failure is ignored.
        try {
            // getFields sees only public fields, so a non-public flag with a matching name is
            // never set.
            for (Field f : this.getClass().getFields()) {
                if (f.getType() == boolean.class && f.getName().endsWith("hasTranslucentPixels")) {
                    f.setBoolean(this, true);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

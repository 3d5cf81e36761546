/*
 * Hooks the GUI renderer at two points. During construction the built map of element renderers is
 * copied into a new map with one GlassElementRenderer added, keyed by the class its method_70903
 * returns. Each method_70895 result can be scaled by InventoryScale.factor, and whenever the final
 * scale differs from the last one seen, method_70896 is called.
 */
package dev.weldera.aurora.mixins;

import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.weldera.aurora.glass.GlassElementRenderer;
import dev.weldera.aurora.hud.InventoryScale;

import net.minecraft.class_11228;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the glass 2D element renderer and scales vanilla's item atlas with the inventory scale. */
@Mixin(class_11228.class)
public abstract class GuiRendererMixin {

    @Shadow @Final private class_4597.class_4598 field_59917;

    @Shadow protected abstract void method_70896();

    /**
     * -1 marks that no scale has been seen yet, so the first value is only recorded.
     */
    @Unique private int aurora$lastItemScale = -1;

    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableMap$Builder;buildOrThrow()Lcom/google/common/collect/ImmutableMap;")
    )
    private ImmutableMap<Class<? extends class_11256>, class_11239<?>> aurora$addGlassRenderer(
        ImmutableMap<Class<? extends class_11256>, class_11239<?>> renderers
    ) {
        GlassElementRenderer glass = new GlassElementRenderer(field_59917);
        // Guava's buildOrThrow throws on a duplicate key. If the vanilla map already holds the
        // glass element's class, construction fails instead of one renderer replacing the other.
        return ImmutableMap.<Class<? extends class_11256>, class_11239<?>>builder()
            .putAll(renderers)
            .put(glass.method_70903(), glass)
            .buildOrThrow();
    }

    @Inject(method = "method_70895", at = @At("RETURN"), cancellable = true)
    private void aurora$inventoryScaleAtlas(CallbackInfoReturnable<Integer> cir) {
        int scale = cir.getReturnValueI();
        if (InventoryScale.applies()) {
            // Rounds up; for example scale 2 with factor 1.25 gives ceil(2.5) = 3.
            scale = (int) Math.ceil(scale * InventoryScale.factor());
            cir.setReturnValue(scale);
        }
        // Compares the final scale, so switching InventoryScale on or off also counts as a change.
        // A sequence 2, 3, 3 calls method_70896 once.
        if (scale != aurora$lastItemScale) {
            if (aurora$lastItemScale != -1) method_70896();
            aurora$lastItemScale = scale;
        }
    }
}

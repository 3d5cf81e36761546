/*
 * Runs before each held-item feature draw. When shield coloring is on and a world is loaded, it
 * looks up the entity the state refers to and, if that entity is a player, passes it to
 * ShieldRenderer.setFocused. Nothing is cleared here, so the focus stays on whichever player the
 * last matching call set.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.ShieldTweaksModule;
import dev.weldera.aurora.shield.ShieldRenderer;

import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5697;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Notes which player holds the item being rendered so ShieldRenderer can
// color that player's shield.
@Mixin(class_5697.class)
public abstract class PlayerHeldItemFeatureRendererMixin {

    @Inject(
        method = "method_62594",
        at = @At("HEAD")
    )
    private void aurora$noteShieldOwner(
        class_10055 state,
        class_10444 itemState,
        class_1799 stack,
        class_1306 arm,
        class_4587 matrices,
        net.minecraft.class_11659 queue,
        int light,
        CallbackInfo ci
    ) {
        // The module check comes first, so nothing is looked up while coloring is off.
        if (!ShieldTweaksModule.colorsShields()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        if (mc.field_1687.method_8469(state.field_53528) instanceof class_1657 player) {
            ShieldRenderer.setFocused(player);
        }
    }
}

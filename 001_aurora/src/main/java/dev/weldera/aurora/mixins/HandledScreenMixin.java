/*
 * After vanilla draws each container slot, draws CrossbowTweaksModule's tinted overlay when it is
 * set to show in inventories, then an outline from ItemHighlights unless GuiTweaksModule
 * suppresses highlights. Both use the slot's stack and its field_7873 and field_7872 coordinates.
 * The overlay is drawn first, so an outline lands on top of it.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.hud.ItemHighlights;
import dev.weldera.aurora.hud.ItemOutline;
import dev.weldera.aurora.module.modules.CrossbowTweaksModule;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class HandledScreenMixin {

    @Inject(method = "method_2385", at = @At("TAIL"))
    private void divine$glowHeads(class_332 ctx, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        if (slot != null && CrossbowTweaksModule.showsInInventory()) {
            int tint = CrossbowTweaksModule.overlayFor(slot.method_7677());
            CrossbowTweaksModule.drawOverlay(ctx, slot.field_7873, slot.field_7872, tint);
        }
        // A null slot skips both drawings; the highlight check does not depend on the crossbow
        // setting.
        if (slot == null) return;
        if (GuiTweaksModule.highlightsSuppressed()) return;
        ItemHighlights.Highlight highlight = ItemHighlights.forStack(slot.method_7677());
        // forStack returns null for stacks without a highlight, and then no outline is drawn.
        if (highlight != null) ItemOutline.draw(ctx, slot.field_7873, slot.field_7872, highlight);
    }
}

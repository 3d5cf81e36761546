/*
 * Once the colour table is built, registers four tint providers on it: one for a single block, one
 * each for the two AmbienceColors target arrays, and one for thirteen blocks. Each provider reads
 * AmbienceModule on every call, so the module's current settings apply when a colour is asked for
 * rather than when the provider is registered.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.ambience.AmbienceColors;
import dev.weldera.aurora.module.modules.AmbienceModule;

import net.minecraft.class_1163;
import net.minecraft.class_2246;
import net.minecraft.class_324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_324.class)
public abstract class AmbienceBlockColorsMixin {
    /** The fixed leaf colours the game gives spruce and birch leaves, which ignore the biome. */
    private static final int SPRUCE_LEAVES = 0xFF619961;
    private static final int BIRCH_LEAVES = 0xFF80A755;

    @Inject(method = "method_1689", at = @At("RETURN"))
    private static void aurora$registerColorProviders(CallbackInfoReturnable<class_324> cir) {
        class_324 colors = cir.getReturnValue();
        // All four providers work in the same order. A configured colour is used only when the
        // module exists, is enabled and its own toggle is on. Otherwise the game's colour for the
        // position is used, or -1 when there is no world or position to look it up.
        colors.method_1690((state, world, pos, tintIndex) -> {
            AmbienceModule m = AmbienceModule.get();
            if (m != null && m.isEnabled() && m.grassBlocks()) return m.grassBlockRgb();
            return world == null || pos == null ? -1 : class_1163.method_4962(world, pos);
        }, class_2246.field_10219);

        colors.method_1690((state, world, pos, tintIndex) -> {
            AmbienceModule m = AmbienceModule.get();
            if (m != null && m.isEnabled() && m.shortGrass()) return m.shortGrassRgb();
            return world == null || pos == null ? -1 : class_1163.method_4962(world, pos);
        }, AmbienceColors.SHORT_GRASS_TARGETS);

        colors.method_1690((state, world, pos, tintIndex) -> {
            AmbienceModule m = AmbienceModule.get();
            if (m != null && m.isEnabled() && m.tallGrass()) return m.tallGrassRgb();
            return world == null || pos == null ? -1 : class_1163.method_4962(world, pos);
        }, AmbienceColors.TALL_GRASS_TARGETS);

        // The module check comes before the two fixed colours, so a configured leaf colour also
        // covers field_9988 and field_10539. Only with it off do those two keep their constant
        // colours. The rest fall back to method_4966 rather than method_4962.
        colors.method_1690((state, world, pos, tintIndex) -> {
            AmbienceModule m = AmbienceModule.get();
            if (m != null && m.isEnabled() && m.leaves()) return m.leafRgb();
            if (state.method_27852(class_2246.field_9988)) return SPRUCE_LEAVES;
            if (state.method_27852(class_2246.field_10539)) return BIRCH_LEAVES;
            return world == null || pos == null ? -1 : class_1163.method_4966(world, pos);
        }, class_2246.field_10503, class_2246.field_9988, class_2246.field_10539, class_2246.field_10335,
                class_2246.field_10098, class_2246.field_10035, class_2246.field_54714, class_2246.field_37551,
                class_2246.field_42731, class_2246.field_28673, class_2246.field_28674, class_2246.field_10597,
                class_2246.field_42750);
    }
}

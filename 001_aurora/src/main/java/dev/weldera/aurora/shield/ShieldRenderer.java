/*
 * Draws a shield as queued passes: the model part from method_23775 first, then the plate, either
 * bare or with a base dye and up to sixteen banner pattern layers. The plain or patterned base
 * texture is chosen from the item components, and when the module asks for desaturation the id is
 * swapped for the greyscale copy from GreyscaleTextures, which hands back the original id if
 * conversion fails. Each queued callback copies the queued pose into its own stack, draws into the
 * client's shared immediate provider and flushes it before returning. The focused player is a
 * separate static slot that callers set and consume.
 */
package dev.weldera.aurora.shield;

import dev.weldera.aurora.module.modules.ShieldTweaksModule;

import java.util.Objects;

import net.minecraft.class_11659;
import net.minecraft.class_11701;
import net.minecraft.class_12249;
import net.minecraft.class_1657;
import net.minecraft.class_1767;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4722;
import net.minecraft.class_4730;
import net.minecraft.class_600;
import net.minecraft.class_630;
import net.minecraft.class_918;
import net.minecraft.class_9307;
import net.minecraft.class_9323;
import net.minecraft.class_9334;
import net.minecraft.class_9848;

/**
 * Renders a shield model with its base texture and banner pattern layers,
 * optionally swapping the base texture for a desaturated copy before tinting.
 */
public final class ShieldRenderer {

    private ShieldRenderer() {
    }

    private static final class_2960 PLAIN = class_2960.method_60656("textures/entity/shield_base_nopattern.png");
    private static final class_2960 PATTERNED = class_2960.method_60656("textures/entity/shield_base.png");

    /**
     * The player whose shield is being rendered. Cleared when consumed.
     */
    private static class_1657 focused;

    public static void setFocused(class_1657 player) {
        focused = player;
    }

    /**
     * Returns the stored player and clears the slot, so each value set is handed out at most once;
     * later calls return null until setFocused runs again.
     */
    public static class_1657 consumeFocused() {
        class_1657 player = focused;
        focused = null;
        return player;
    }

    public static void clearFocus() {
        focused = null;
    }

    public static void render(class_9323 components, class_600 model,
                              class_11701 spriteHolder,
                              class_4587 matrices, class_11659 queue,
                              int light, int overlay, boolean glint, int tint) {
        // Missing components, or components without patterns, give the empty pattern list, so
        // patterns is never null below.
        class_9307 patterns = components != null
                ? components.method_58695(class_9334.field_49619, class_9307.field_49404)
                : class_9307.field_49404;
        class_1767 baseColor = components != null
                ? components.method_58694(class_9334.field_49620)
                : null;
        // A shield with a base dye but no patterns still counts as decorated, so it gets the
        // patterned texture and a dyed base layer.
        boolean decorated = !patterns.comp_2428().isEmpty() || baseColor != null;

        class_2960 texture = decorated ? PATTERNED : PLAIN;
        if (ShieldTweaksModule.desaturatesBeforeTint()) {
            texture = GreyscaleTextures.get(texture);
        }
        // The final id goes in an effectively final local so the queued lambdas can capture the
        // layer built from it.
        class_2960 base = texture;
        class_1921 layer = class_12249.method_76000(base);

        // Paired with the pop at the end; the scale flips Y and Z for every pass queued in
        // between.
        matrices.method_22903();
        matrices.method_22905(1.0F, -1.0F, -1.0F);

        // The callback runs later with a queued pose entry, so it works on a copy rather than on
        // matrices.
        queue.method_73483(matrices, layer, (entry, unused) -> {
            class_4587 local = localStack(entry);
            // Small Z nudge against z-fighting.
            local.method_46416(0.0F, 0.0F, 0.0001F);
            class_4597.class_4598 immediate = immediate();
            class_4588 consumer = class_918.method_23181(immediate, layer, false, glint);
            model.method_23775().method_22699(local, consumer, light, overlay, tint);
            // Flushing here means this pass's vertices are drawn before the next callback takes
            // the same shared provider.
            immediate.method_22993();
        });

        if (decorated) {
            // Patterns without a base dye still draw a base layer, using class_1767.field_7952.
            class_1767 dye = Objects.requireNonNullElse(baseColor, class_1767.field_7952);
            queue.method_73483(matrices, layer, (entry, unused) -> {
                class_4587 local = localStack(entry);
                class_4597.class_4598 immediate = immediate();
                class_4588 consumer = class_918.method_23181(immediate, layer, false, glint);
                renderPatterned(local, spriteHolder, immediate, consumer,
                        model.method_23774(), dye, patterns, light, overlay, tint);
                immediate.method_22993();
            });
        } else {
            queue.method_73483(matrices, layer, (entry, unused) -> {
                class_4587 local = localStack(entry);
                class_4597.class_4598 immediate = immediate();
                class_4588 consumer = class_918.method_23181(immediate, layer, false, glint);
                model.method_23774().method_22699(local, consumer, light, overlay, tint);
                immediate.method_22993();
            });
        }

        matrices.method_22909();
    }

    private static void renderPatterned(class_4587 matrices, class_11701 spriteHolder,
                                        class_4597 provider, class_4588 baseConsumer,
                                        class_630 plate, class_1767 baseColor,
                                        class_9307 patterns, int light, int overlay, int tint) {
        // The plate is drawn once with the base texture, then again with the base sprite tinted by
        // the dye.
        plate.method_22699(matrices, baseConsumer, light, overlay, tint);
        renderLayer(matrices, spriteHolder, provider, plate, class_4722.field_49770, baseColor, light, overlay, tint);

        // Only the first sixteen layers are drawn; a list of twenty draws indices 0 to 15.
        int count = Math.min(16, patterns.comp_2428().size());
        for (int i = 0; i < count; i++) {
            class_9307.class_9308 layer = patterns.comp_2428().get(i);
            class_4730 sprite = class_4722.method_33083(layer.comp_2429());
            renderLayer(matrices, spriteHolder, provider, plate, sprite, layer.comp_2430(), light, overlay, tint);
        }
    }

    private static void renderLayer(class_4587 matrices, class_11701 spriteHolder,
                                    class_4597 provider, class_630 plate,
                                    class_4730 sprite, class_1767 color,
                                    int light, int overlay, int tint) {
        // The tint, made opaque by method_61320, is combined with the dye's color by method_61330
        // to give each layer's ARGB.
        int argb = class_9848.method_61330(class_9848.method_61320(tint), color.method_7787());
        plate.method_22699(matrices,
                sprite.method_24145(spriteHolder, provider, class_12249::method_76000),
                light, overlay, argb);
    }

    /**
     * The fresh stack's top entry takes the queued entry's values, so the Z nudge in the first
     * pass changes only this local stack.
     */
    private static class_4587 localStack(class_4587.class_4665 entry) {
        class_4587 stack = new class_4587();
        stack.method_23760().method_66521(entry);
        return stack;
    }

    private static class_4597.class_4598 immediate() {
        return class_310.method_1551().method_22940().method_23000();
    }
}

package dev.weldera.aurora.glass;

import net.minecraft.class_11256;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/**
 * One Liquid Glass pane, queued for the batched glass pass.
 *
 * <p>Ordering does not follow submission order: all panes are sorted by
 * {@link GlassStyle#layer()} (popup layers, ascending) before the single draw,
 * so stacked popups are correct regardless of submission order.
 */
public record GlassState(float gx1, float gy1, float gx2, float gy2, float radius,
                         GlassStyle style, @Nullable class_8030 scissorArea,
                         float hover, float focus) implements class_11256 {
    /**
     * Integer bounds come from rounding the float geometry, so they can differ from the shader
     * rect by half a unit.
     */
    @Override public int comp_4122() { return Math.round(gx1); }
    @Override public int comp_4123() { return Math.round(gy1); }
    @Override public int comp_4124() { return Math.round(gx2); }
    @Override public int comp_4125() { return Math.round(gy2); }

    // Full alpha; transparency comes from the shader.
    @Override public float comp_4133() { return 1.0f; }

    // Own bounds, clipped to the scissor area if there is one.
    @Override
    public @Nullable class_8030 comp_4274() {
        // Built as a position plus an extent from the rounded corners.
        class_8030 own = new class_8030(comp_4122(), comp_4123(),
                comp_4124() - comp_4122(), comp_4125() - comp_4123());
        return scissorArea != null ? scissorArea.method_49701(own) : own;
    }

    @Override public @Nullable class_8030 comp_4128() { return scissorArea; }
}

/*
 * Wraps another render command queue and forwards every submission to it, combining the stored
 * tint with the color of model, model-part, item-model and item-quad submissions. With the flat
 * flag set, the model, model-part and quad-list paths swap in a layer built from the WHITE
 * texture. All other commands pass through untouched. The wrap methods skip wrapping for a null
 * queue or an all-ones tint. method_73529 wraps each ordered sub-queue again, so the tint and flat
 * setting carry into it.
 */
package dev.weldera.aurora.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11785;
import net.minecraft.class_11791;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_9848;

import org.joml.Quaternionf;

/**
 * Wraps a render command queue and multiplies a tint into the colored submissions.
 *
 * In flat mode, models, model parts and items are drawn with a plain white texture
 * layer instead of their own, so only the tint shows.
 */
public final class TintQueue implements class_11659 {

    /**
     * Receives every forwarded call; typed as the wider interface so an ordered sub-queue from
     * method_73529 can be wrapped the same way.
     */
    private final class_11785 delegate;
    /**
     * Never 0xFFFFFFFF, because wrap returns the bare queue for that value instead of building a
     * wrapper.
     */
    private final int tint;

    private final boolean flat;

    private TintQueue(class_11785 delegate, int tint, boolean flat) {
        this.delegate = delegate;
        this.tint = tint;
        this.flat = flat;
    }

    private static final class_2960 WHITE =
            class_2960.method_60655("aurora", "textures/white.png");

    /**
     * Builds a fresh layer from WHITE on each call while flat is set; otherwise hands back the
     * caller's layer unchanged.
     */
    private class_1921 layer(class_1921 layer) {
        return flat ? class_12249.method_75994(WHITE) : layer;
    }

    public static class_11659 wrap(class_11659 queue, int tint) {
        return wrap(queue, tint, false);
    }

    public static class_11659 wrap(class_11659 queue, int tint, boolean flat) {
        // A null queue comes back as null, and an all-ones tint counts as no tint, so callers get
        // their own queue back.
        if (queue == null || tint == 0xFFFFFFFF) return queue;
        return new TintQueue(queue, tint, flat);
    }

    @Override
    public <S> void method_73490(class_3879<? super S> model, S state, class_4587 pose, class_1921 layer, int light,
                                 int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumb) {
        delegate.method_73490(model, state, pose, layer(layer), light, overlay, class_9848.method_61322(color, tint), sprite, outlineColor, crumb);
    }

    @Override
    public void method_73494(class_630 part, class_4587 pose, class_1921 layer, int light, int overlay,
                             class_1058 sprite, boolean sheeted, boolean outline, int color, class_11683.class_11792 crumb, int outlineColor) {
        delegate.method_73494(part, pose, layer(layer), light, overlay, sprite, sheeted, outline, class_9848.method_61322(color, tint), crumb, outlineColor);
    }

    @Override
    public void method_73484(class_4587 pose, class_1921 layer, class_1087 model, float r, float g, float b,
                             int light, int overlay, int outlineColor) {
        // Each float channel is scaled by one byte of the tint divided by 255; a byte of 128 turns
        // r = 1.0 into about 0.502. The layer is passed as given, so flat mode does not change
        // this path.
        delegate.method_73484(pose, layer, model, r * class_9848.method_61327(tint) / 255f, g * class_9848.method_61329(tint) / 255f, b * class_9848.method_61331(tint) / 255f,
                light, overlay, outlineColor);
    }

    @Override
    public void method_73480(class_4587 pose, class_811 context, int light, int overlay, int outlineColor,
                             int[] tintLayers, List<class_777> quads, class_1921 layer, class_10444.class_10445 foil) {
        // Copies into an array one slot longer, leaving the caller's array unchanged; a null array
        // becomes a single slot. For tintLayers {A, B}, layers has length 3 and spare is 2.
        int[] layers = tintLayers == null ? new int[1] : Arrays.copyOf(tintLayers, tintLayers.length + 1);
        int spare = layers.length - 1;
        // Existing tint layers are combined with the tint in place, so tinted quads pick up both
        // colors.
        for (int i = 0; i < spare; i++) layers[i] = class_9848.method_61322(layers[i], tint);
        // The extra slot holds the bare tint, which is what retint points untinted quads at.
        layers[spare] = tint;

        delegate.method_73480(pose, context, light, overlay, outlineColor, layers, retint(quads, spare), layer(layer), foil);
    }

    // Quads without a tint index are pointed at the spare slot, which holds the plain tint.
    private static List<class_777> retint(List<class_777> quads, int slot) {
        // Builds a new list, so the caller's quad list is never modified.
        List<class_777> out = new ArrayList<>(quads.size());
        for (class_777 q : quads) {
            // Quads for which method_3360 is true are reused as they are; the rest are rebuilt
            // with every component copied except the ninth constructor argument, which becomes the
            // slot.
            out.add(q.method_3360() ? q : new class_777(q.comp_5238(), q.comp_5239(), q.comp_5240(), q.comp_5241(),
                    q.comp_5242(), q.comp_5243(), q.comp_5244(), q.comp_5245(),
                    slot, q.comp_3723(), q.comp_3724(), q.comp_3725(), q.comp_3726()));
        }
        return out;
    }

    @Override
    public class_11785 method_73529(int order) {
        // When the delegate can hand out ordered sub-queues, each one is wrapped with the same
        // tint and flat setting. Otherwise this wrapper is returned, so those commands still reach
        // the delegate tinted.
        return delegate instanceof class_11659 ord
                ? new TintQueue(ord.method_73529(order), tint, flat) : this;
    }

    // Untinted commands pass straight through
    @Override public void method_73479(class_4587 pose, float radius, List<class_10017.class_11680> pieces) { delegate.method_73479(pose, radius, pieces); }
    @Override public void method_73482(class_4587 pose, class_243 offset, int sideways, class_2561 name, boolean hit, int light, double distance, class_12075 camera) { delegate.method_73482(pose, offset, sideways, name, hit, light, distance, camera); }
    @Override public void method_73478(class_4587 pose, float x, float y, class_5481 text, boolean dropShadow, class_327.class_6415 mode, int light, int color, int background, int outlineColor) { delegate.method_73478(pose, x, y, text, dropShadow, mode, light, color, background, outlineColor); }
    @Override public void method_73488(class_4587 pose, class_10017 state, Quaternionf rotation) { delegate.method_73488(pose, state, rotation); }
    @Override public void method_73486(class_4587 pose, class_10017.class_10018 leash) { delegate.method_73486(pose, leash); }
    /**
     * Block-state submissions get neither the tint nor the flat layer.
     */
    @Override public void method_73481(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor) { delegate.method_73481(pose, state, light, overlay, outlineColor); }
    @Override public void method_73485(class_4587 pose, class_11791 state) { delegate.method_73485(pose, state); }
    @Override public void method_73483(class_4587 pose, class_1921 layer, class_11659.class_11660 r) { delegate.method_73483(pose, layer, r); }
    @Override public void method_74315(class_11659.class_11947 r) { delegate.method_74315(r); }
}

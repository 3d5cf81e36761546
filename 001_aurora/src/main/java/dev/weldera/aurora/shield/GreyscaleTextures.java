package dev.weldera.aurora.shield;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Converts a texture to luminance-only pixels (ITU-R 601 weighted), caching the
 * result under a synthetic id.
 *
 * The source is read from the live texture when it is registered as a
 * {@link class_1043}, falling back to the resource pack otherwise. The live
 * image is copied before use, so closing the working image never frees the
 * registered texture. If a conversion fails, the original id is returned.
 */
public final class GreyscaleTextures {

    private GreyscaleTextures() {
    }

    private static final Map<class_2960, class_2960> cache = new HashMap<>();

    public static class_2960 get(class_2960 original) {
        if (original == null) {
            return null;
        }
        // A failed conversion caches the original id as its own mapping, so it is not retried
        // until invalidate() clears the cache.
        return cache.computeIfAbsent(original, GreyscaleTextures::convert);
    }

    private static class_2960 convert(class_2960 original) {
        class_1011 source = read(original);
        if (source == null) {
            return original;
        }
        // The source is closed on every path once the pixels are read. Grey is not closed here
        // because it becomes the registered texture's image.
        try (class_1011 handle = source) {
            class_1011 grey = new class_1011(source.method_4307(), source.method_4323(), false);
            for (int y = 0; y < source.method_4323(); y++) {
                for (int x = 0; x < source.method_4307(); x++) {
                    int argb = source.method_61940(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // The weights sum to 1.0, so v stays within 0..255, and the cast truncates.
                    // For example, pure red (255, 0, 0) gives 76.
                    int v = (int) (r * 0.299F + g * 0.587F + b * 0.114F);
                    // Alpha passes through unchanged, so transparent pixels stay transparent.
                    grey.method_61941(x, y, (a << 24) | (v << 16) | (v << 8) | v);
                }
            }

            // The namespace is kept and only the path gains a prefix, so
            // "textures/entity/shield_base.png" becomes
            // "aurora_greyscale/textures/entity/shield_base.png".
            class_2960 id = class_2960.method_60655(original.method_12836(),
                    "aurora_greyscale/" + original.method_12832());
            class_310.method_1551().method_1531()
                    .method_4616(id, new class_1043(id::toString, grey));
            return id;
        } catch (Throwable t) {
            return original;
        }
    }

    /**
     * Returns an image this method owns outright, closeable without harming the
     * texture it came from.
     */
    private static class_1011 read(class_2960 original) {
        class_310 mc = class_310.method_1551();
        class_1060 textures = mc.method_1531();

        if (textures.method_4619(original) instanceof class_1043 backed
                && backed.method_4525() != null) {
            try {
                class_1011 live = backed.method_4525();
                class_1011 copy = new class_1011(live.method_4307(), live.method_4323(), false);
                copy.method_4317(live);
                return copy;
            } catch (Throwable ignored) {
                // Fall through to the resource pack.
            }
        }

        try {
            Optional<class_3298> resource = mc.method_1478().method_14486(original);
            if (resource.isEmpty()) {
                return null;
            }
            // The stream is closed after decoding. An absent resource or any read failure yields
            // null, and convert() then keeps the original id.
            try (InputStream in = resource.get().method_14482()) {
                return class_1011.method_4309(in);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Later calls convert again and re-register under the same ids. Nothing already registered is
     * removed here.
     */
    public static void invalidate() {
        cache.clear();
    }
}

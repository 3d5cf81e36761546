/*
 * Turns AmbienceModule settings into color overrides: resolve picks an RGB for a class_6539 source
 * at a position, resolveFogRgb picks one per world category from AmbienceDimensions, and the other
 * static helpers rescale, blend or re-alpha packed ARGB ints. Both resolvers return -1 when no
 * setting applies, and -1 is the same bit pattern as 0xFFFFFFFF, so a result of -1 cannot be told
 * apart from opaque white. The two target arrays mirror the fields tested by isShortGrassLike and
 * isTallGrassLike.
 */
package dev.weldera.aurora.ambience;

import dev.weldera.aurora.module.modules.AmbienceModule;

public final class AmbienceColors {
    /**
     * Holds the same six class_2246 fields that isShortGrassLike compares against. The array and
     * the method are separate copies, so a change to one needs the same change in the other.
     */
    public static final net.minecraft.class_2248[] SHORT_GRASS_TARGETS = new net.minecraft.class_2248[]{
        net.minecraft.class_2246.field_10479,
        net.minecraft.class_2246.field_10112,
        net.minecraft.class_2246.field_10128,
        net.minecraft.class_2246.field_10424,
        net.minecraft.class_2246.field_56562,
        net.minecraft.class_2246.field_56454
    };
    /**
     * Holds the same three fields that isTallGrassLike tests, in the same order.
     */
    public static final net.minecraft.class_2248[] TALL_GRASS_TARGETS = new net.minecraft.class_2248[]{
        net.minecraft.class_2246.field_10214,
        net.minecraft.class_2246.field_10313,
        net.minecraft.class_2246.field_56563
    };

    private AmbienceColors() {
    }

    /**
     * Matches by reference with ==, so a null argument yields false.
     */
    public static boolean isShortGrassLike(net.minecraft.class_2248 sourceBlock) {
        return sourceBlock == net.minecraft.class_2246.field_10479
            || sourceBlock == net.minecraft.class_2246.field_10112
            || sourceBlock == net.minecraft.class_2246.field_10128
            || sourceBlock == net.minecraft.class_2246.field_10424
            || sourceBlock == net.minecraft.class_2246.field_56562
            || sourceBlock == net.minecraft.class_2246.field_56454;
    }

    public static boolean isTallGrassLike(net.minecraft.class_2248 sourceBlock) {
        return sourceBlock == net.minecraft.class_2246.field_10214
            || sourceBlock == net.minecraft.class_2246.field_10313
            || sourceBlock == net.minecraft.class_2246.field_56563;
    }

    /**
     * Needs the module to be present and enabled, and needs a non-null level and pos. Otherwise it
     * returns -1 before reading anything from the level.
     */
    public static int resolve(net.minecraft.class_1920 level, net.minecraft.class_2338 pos, net.minecraft.class_6539 sourceColor) {
        AmbienceModule module = AmbienceModule.get();
        if (module == null || !module.isEnabled() || level == null || pos == null) {
            return -1;
        }

        // For the field_5665 source, the class_2248 at pos decides. An exact match whose own
        // toggle is on wins; otherwise the first enabled of grassBlocks, shortGrass and tallGrass
        // is used. Example: a tall-grass-like block with grassBlocks and tallGrass off but
        // shortGrass on falls through to the fallback and gets shortGrassRgb.
        if (sourceColor == net.minecraft.class_1163.field_5665) {
            net.minecraft.class_2248 sourceBlock = level.method_8320(pos).method_26204();
            if (sourceBlock == net.minecraft.class_2246.field_10219 && module.grassBlocks()) {
                return module.grassBlockRgb();
            }

            if (isShortGrassLike(sourceBlock) && module.shortGrass()) {
                return module.shortGrassRgb();
            }

            if (isTallGrassLike(sourceBlock) && module.tallGrass()) {
                return module.tallGrassRgb();
            }

            if (module.grassBlocks()) {
                return module.grassBlockRgb();
            }

            if (module.shortGrass()) {
                return module.shortGrassRgb();
            }

            if (module.tallGrass()) {
                return module.tallGrassRgb();
            }

            return -1;
        }

        // The field_5664 and field_57104 sources share the leaves toggle and leafRgb.
        if ((sourceColor == net.minecraft.class_1163.field_5664 || sourceColor == net.minecraft.class_1163.field_57104) && module.leaves()) {
            return module.leafRgb();
        }

        if (sourceColor == net.minecraft.class_1163.field_5666 && module.water()) {
            return module.waterRgb();
        }

        return -1;
    }

    /**
     * Overworld-like worlds, which include null and unclassified ones, prefer the gradient over
     * the plain overworld color. Nether and end each have a single toggle.
     */
    public static int resolveFogRgb(net.minecraft.class_638 world) {
        AmbienceModule module = AmbienceModule.get();
        if (AmbienceDimensions.isOverworldLike(world)) {
            if (module.skyGradient()) {
                return module.gradientRgb();
            }

            if (module.overworldSky()) {
                return module.overworldSkyRgb();
            }
        } else if (AmbienceDimensions.isNether(world)) {
            if (module.netherSky()) {
                return module.netherRgb();
            }
        } else if (AmbienceDimensions.isEnd(world) && module.endSky()) {
            return module.endRgb();
        }

        return -1;
    }

    /**
     * Keeps the low 24 bits and forces alpha to 0xFF; for example, 0x00123456 becomes 0xFF123456.
     */
    public static int withFullAlpha(int rgb) {
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /**
     * Scales each color channel, rounds it and clamps it to 0..255, leaving alpha untouched.
     * Example: 0x00804020 with factor 1.5 gives 0x00C06030, while a factor of 2.5 on a 0x80
     * channel yields 320, which is clamped to 255.
     */
    public static int scaleRgb(int rgb, float factor) {
        int red = clamp(Math.round(((rgb >> 16) & 0xFF) * factor), 0, 255);
        int green = clamp(Math.round(((rgb >> 8) & 0xFF) * factor), 0, 255);
        int blue = clamp(Math.round((rgb & 0xFF) * factor), 0, 255);
        return (rgb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * The factor is clamped to 0..1, and all four channels are interpolated and rounded
     * separately. Example: 0xFF000000 to 0xFFFFFFFF at 0.5 gives 127.5 per channel, which rounds
     * to 128, so the result is 0xFF808080.
     */
    public static int lerpArgb(int from, int to, float factor) {
        float clamped = Math.max(0.0F, Math.min(1.0F, factor));
        int alpha = Math.round(lerp((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, clamped));
        int red = Math.round(lerp((from >> 16) & 0xFF, (to >> 16) & 0xFF, clamped));
        int green = Math.round(lerp((from >> 8) & 0xFF, (to >> 8) & 0xFF, clamped));
        int blue = Math.round(lerp(from & 0xFF, to & 0xFF, clamped));
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static float lerp(float from, float to, float factor) {
        return from + (to - from) * factor;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

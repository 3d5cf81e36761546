// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/**
 * Biome colours. The stand-in world has no biomes, so each kind has one colour everywhere.
 */
public final class class_1163 {
    /** Foliage. */
    public static final class_6539 field_5664 = pos -> 0x48A020;
    /** Grass. */
    public static final class_6539 field_5665 = pos -> 0x60A040;
    /** Water. */
    public static final class_6539 field_5666 = pos -> 0x4060E0;
    /** Dry foliage. */
    public static final class_6539 field_57104 = pos -> 0xA08040;

    /** Grass colour at a position. */
    public static int method_4962(class_1920 world, class_2338 pos) {
        return field_5665.colorAt(pos);
    }

    /** Foliage colour at a position. */
    public static int method_4966(class_1920 world, class_2338 pos) {
        return field_5664.colorAt(pos);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Picks a biome colour (grass, foliage, water...); the kinds are told apart by identity. */
@FunctionalInterface
public interface class_6539 {
    /** The colour at a position, RGB. */
    int colorAt(class_2338 pos);
}

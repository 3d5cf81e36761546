// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Draws a player's face from a skin. Texture drawing does nothing here. */
public final class class_7532 {
    public static void method_52722(class_332 ctx, class_8685 skin, int x, int y, int size) {
    }
}

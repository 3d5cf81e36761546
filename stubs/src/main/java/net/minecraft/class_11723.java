// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An inline text object: a sprite from an atlas. */
public class class_11723 {
    public class_11723(class_2960 atlas, class_2960 sprite) {
    }
}

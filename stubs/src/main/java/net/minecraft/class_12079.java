// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Texture assets. */
public class class_12079 {
    /** A texture asset: its id and the texture path it loads from. */
    public interface class_12081 {
        class_2960 comp_3626();

        class_2960 comp_3627();
    }
}

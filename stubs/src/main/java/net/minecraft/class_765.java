// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Lightmap. Packed light keeps block light in bits 4..7 and sky light in bits 20..23. */
public class class_765 {
    /** The packed light with its block light set to a level 0..15. */
    public static int method_62228(int light, int blockLevel) {
        return light & ~0xFFFF | (blockLevel & 0xF) << 4;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Overlay texture (hurt flash and white flash), 16 x 16. */
public class class_4608 {
    /** The texture: 16 x 16, blank until written; nothing is uploaded here. */
    private class_1043 field_21013 = new class_1043(() -> "overlay", new class_1011(16, 16, false));
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Sky render state of one frame. */
public class class_12076 {
    /** Star brightness. */
    public float field_63094;
    // Sky colours, ARGB.
    public int field_63095;
    public int field_63097;
}

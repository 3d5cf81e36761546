// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** World render state of one frame. */
public class class_11658 {
    public class_12075 field_63082 = new class_12075();
    /** Targeted block outline, or null. */
    public class_12074 field_63083;
}

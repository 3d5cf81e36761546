// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Living entity render state. */
public class class_10042 extends class_10017 {
    // Flags a renderer fills in and the mod reads or clears.
    public boolean field_53333;
    /** Hurt this frame. */
    public boolean field_53460;
}

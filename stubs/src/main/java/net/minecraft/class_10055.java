// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Player render state. */
public class class_10055 extends class_10034 {
    /** Entity id of the player. */
    public int field_53528;
    // Flags a renderer fills in and the mod reads.
    public boolean field_53461;
    public boolean field_53542;
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Item render state. */
public class class_10444 {
    /** Enchantment glint of item quads. */
    public static class class_10445 {
    }
}

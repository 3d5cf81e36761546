// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** End crystal render state. */
public class class_10014 extends class_10017 {
    /** Age in ticks, which drives the spin and bob. */
    public float field_53328;
}

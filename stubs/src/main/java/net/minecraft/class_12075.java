// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Camera render state. */
public class class_12075 {
    /** Camera position. */
    public class_243 field_63078;
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A bottle o' enchanting. */
public class class_1779 extends class_1792 {
}

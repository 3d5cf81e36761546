// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render state of a living entity that holds items. */
public class class_10426 extends class_10042 {
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render state of a two-legged entity. */
public class class_10034 extends class_10426 {
}

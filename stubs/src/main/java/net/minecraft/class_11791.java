// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render state of a moving block. */
public class class_11791 {
}

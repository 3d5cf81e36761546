// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Looks sprites up on the loaded atlases. */
public class class_11701 {
}

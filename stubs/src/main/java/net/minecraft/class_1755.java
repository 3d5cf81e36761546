// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A bucket. */
public class class_1755 extends class_1792 {
}

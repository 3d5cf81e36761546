// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The experience bar. */
public class class_11224 implements class_11223 {
}

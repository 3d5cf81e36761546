// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The part of a world a chunk section is built from. */
public abstract class class_853 implements class_1920 {
}

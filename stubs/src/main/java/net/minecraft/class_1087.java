// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Baked model of a block state. */
public interface class_1087 {
}

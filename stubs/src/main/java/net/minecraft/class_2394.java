// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A particle to spawn. */
public interface class_2394 {
}

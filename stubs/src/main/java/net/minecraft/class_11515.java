// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The chunk layer a block draws in. */
public enum class_11515 {
    field_60926
}

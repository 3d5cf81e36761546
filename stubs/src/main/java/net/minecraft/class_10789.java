// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Uniform type of a pipeline uniform. */
public enum class_10789 {
    field_60031
}

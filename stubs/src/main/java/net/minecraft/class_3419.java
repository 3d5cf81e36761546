// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Sound categories. */
public enum class_3419 {
    field_15245,
    field_15248,
    field_15254
}

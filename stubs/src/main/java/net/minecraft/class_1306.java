// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Left and right arm. */
public enum class_1306 {
    field_6182,
    field_6183
}

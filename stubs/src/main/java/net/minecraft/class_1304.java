// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Equipment slots: the hands and the four armor slots. */
public enum class_1304 {
    field_6173,
    field_6171,
    field_6169,
    field_6174,
    field_6172,
    field_6166
}

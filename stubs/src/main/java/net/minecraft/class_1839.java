// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** How an item is used. */
public enum class_1839 {
    field_8952,
    field_8950,
    field_8946
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Main hand and off hand. */
public enum class_1268 {
    field_5808,
    field_5810
}

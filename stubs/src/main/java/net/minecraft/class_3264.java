// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Which resources: the client's assets or the server's data. */
public enum class_3264 {
    /** Client resources (assets/). */
    field_14188
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Why an entity was spawned. */
public enum class_3730 {
    /** Spawned by a packet or other game code. */
    field_52444
}

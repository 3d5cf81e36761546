// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sound to play. */
public interface class_1113 {
    /** The sound event id. */
    class_2960 method_4775();
}

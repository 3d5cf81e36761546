// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sound event, known by its id. */
public record class_3414(class_2960 comp_3319) {
}

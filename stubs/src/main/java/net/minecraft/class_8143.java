// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Damage dealt: the entity hurt and the entity that caused it. */
public record class_8143(int comp_1267, int comp_1269) {
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render state of the targeted block's outline: position, translucent pass and shape. */
public record class_12074(class_2338 comp_4932, boolean comp_4933, class_265 comp_4935) {
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Game message packet: the text and whether it goes to the overlay above the hotbar. */
public record class_7439(class_2561 comp_763, boolean comp_906) {
}

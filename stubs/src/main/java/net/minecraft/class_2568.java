// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// What hovering a piece of chat text shows.
public interface class_2568 {
    // A text tooltip.
    record class_10613(class_2561 value) implements class_2568 {
    }
}

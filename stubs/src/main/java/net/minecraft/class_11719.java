// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Where a style's glyphs come from.
public interface class_11719 {
    // A font resource by id.
    record class_11721(class_2960 id) implements class_11719 {
    }
}

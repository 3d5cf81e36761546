// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// One laid-out line of text, as the text renderer's wrapping hands it out.
public interface class_5481 {
    // The line's plain characters.
    String text();
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The content of one text node (literal, translatable, ...), without its siblings.
public interface class_7417 {
    // This node's plain characters.
    String text();
}

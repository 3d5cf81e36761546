// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A mouse button with its modifier bits (GLFW codes).
public record class_11910(int comp_4801, int comp_4802) {
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A key press: GLFW key code, scancode and modifier bits.
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}

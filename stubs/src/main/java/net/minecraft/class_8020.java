// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Draws the title screen logo: only named by a mixin here.
public class class_8020 {
}

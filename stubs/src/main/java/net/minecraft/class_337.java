// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The boss bar HUD: only a mixin target here.
public class class_337 {
}

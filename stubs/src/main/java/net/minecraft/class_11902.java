// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Only named in a mixin target here.
public class class_11902 {
}

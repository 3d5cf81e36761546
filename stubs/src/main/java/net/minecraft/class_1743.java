// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An axe; it can disable shields. */
public class class_1743 extends class_1792 {
}

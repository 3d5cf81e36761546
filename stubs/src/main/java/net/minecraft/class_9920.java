// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Pool of render targets that post effects borrow from. */
public class class_9920 {
}

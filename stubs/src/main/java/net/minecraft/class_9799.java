// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Buffer allocator: keeps nothing, since no vertices are stored here. */
public class class_9799 {
    public class_9799(int size) {
    }
}

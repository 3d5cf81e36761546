// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Buffer allocator: keeps only its requested size, since no vertices are stored here. */
public class class_9799 {
    private final int size;

    public class_9799(int size) {
        this.size = size;
    }
}

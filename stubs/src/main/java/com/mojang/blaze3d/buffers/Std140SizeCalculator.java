// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.buffers;

/** Counts the bytes a std140 block takes, with the same alignment rules as {@link Std140Builder}. */
public class Std140SizeCalculator {
    private int size;

    public Std140SizeCalculator align(int alignment) {
        size = (size + alignment - 1) / alignment * alignment;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        align(4);
        size += 4;
        return this;
    }

    public int get() {
        return size;
    }
}

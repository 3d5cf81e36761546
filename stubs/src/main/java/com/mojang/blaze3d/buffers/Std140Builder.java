// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes values into a buffer with std140 alignment (scalar 4, vec2 8, vec4 16 bytes). */
public class Std140Builder {
    private final ByteBuffer out;

    private Std140Builder(ByteBuffer out) {
        this.out = out;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer.duplicate().order(ByteOrder.nativeOrder()));
    }

    public Std140Builder align(int alignment) {
        int pos = out.position();
        out.position((pos + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(float v) {
        align(4);
        out.putFloat(v);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        out.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        out.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}

// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** A buffer kept in memory: its bytes, so a mapping reads back what was written. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final ByteBuffer data;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.data = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        this(label, usage, contents.remaining());
        data.put(contents.duplicate()).clear();
    }

    public long size() { return data.capacity(); }

    /** The stored bytes, from the start. */
    public ByteBuffer contents() { return data.duplicate().order(ByteOrder.nativeOrder()); }

    @Override
    public void close() {}

    /** A window on the buffer's bytes; writes through it land in the buffer. */
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(GpuBuffer buffer) {
            this.data = buffer.contents();
        }

        public ByteBuffer data() { return data; }

        @Override
        public void close() {
        }
    }
}

// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;

/** Static entry points; GPU work does nothing, objects are plain. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<VertexFormat.class_5596, class_5590> SEQUENTIAL = new EnumMap<>(VertexFormat.class_5596.class);

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static synchronized class_5590 getSequentialBuffer(VertexFormat.class_5596 mode) {
        return SEQUENTIAL.computeIfAbsent(mode, class_5590::new);
    }

    /** An index buffer counting up for a draw mode, grown to the largest count asked for. */
    public static final class class_5590 {
        private static final VertexFormat.class_5595 INT_INDICES = new VertexFormat.class_5595(4);

        private final VertexFormat.class_5596 mode;
        private GpuBuffer buffer;

        class_5590(VertexFormat.class_5596 mode) {
            this.mode = mode;
        }

        public GpuBuffer method_68274(int indexCount) {
            if (buffer == null || buffer.size() < (long) indexCount * INT_INDICES.bytes) {
                buffer = new GpuBuffer(() -> "sequential indices " + mode, GpuBuffer.USAGE_INDEX, (long) indexCount * INT_INDICES.bytes);
            }
            return buffer;
        }

        public VertexFormat.class_5595 method_31924() {
            return INT_INDICES;
        }
    }
}

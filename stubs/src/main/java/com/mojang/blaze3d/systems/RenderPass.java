// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_12137;

/** Keeps what is bound so it can be read back; draws do nothing. */
public class RenderPass implements AutoCloseable {
    private final Supplier<String> label;
    private final GpuTextureView colorTarget;
    private final GpuTextureView depthTarget;
    private RenderPipeline pipeline;
    private final Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private boolean closed;

    public RenderPass(Supplier<String> label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    public String label() { return label == null ? null : label.get(); }
    public GpuTextureView colorTarget() { return colorTarget; }
    public GpuTextureView depthTarget() { return depthTarget; }
    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, GpuBuffer> uniforms() { return uniforms; }
    public Map<String, GpuTextureView> textures() { return textures; }
    public boolean isClosed() { return closed; }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void bindTexture(String name, GpuTextureView view, class_12137 sampler) {
        textures.put(name, view);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 indexType) {
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }

    public void draw(int firstVertex, int vertexCount) {
    }

    @Override
    public void close() {
        closed = true;
    }
}

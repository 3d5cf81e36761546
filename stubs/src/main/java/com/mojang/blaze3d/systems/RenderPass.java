// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.class_12137;

/** Draws do nothing, so nothing bound is kept. */
public class RenderPass implements AutoCloseable {
    public RenderPass(Supplier<String> label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
    }

    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void bindTexture(String name, GpuTextureView view, class_12137 sampler) {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 indexType) {
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }

    @Override
    public void close() {
    }
}

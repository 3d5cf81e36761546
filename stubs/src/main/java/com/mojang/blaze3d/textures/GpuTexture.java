// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.textures;

/** A texture with no pixels: only its size is kept. */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final int width;
    private final int height;

    public GpuTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.width = width;
        this.height = height;
    }

    // Each mip level halves the size, never below 1.
    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }

    @Override
    public void close() {}
}

// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.textures;

/** A texture with no pixels: only its label, usage and size are kept. */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public TextureFormat getFormat() { return format; }
    public int getMipLevels() { return mipLevels; }

    // Each mip level halves the size, never below 1.
    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}

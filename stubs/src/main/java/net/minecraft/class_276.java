// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Framebuffer: keeps its size; no GPU textures exist here, so the attachments are null. */
public class class_276 {
    public int field_1482;
    public int field_1481;
    public final boolean field_1478;
    private GpuTexture color;
    private GpuTextureView colorView;
    private GpuTextureView field_60568;

    public class_276(int width, int height, boolean useDepth) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.field_1478 = useDepth;
    }

    /** Colour attachment. */
    public GpuTexture method_30277() {
        return color;
    }

    /** Colour attachment view. */
    public GpuTextureView method_71639() {
        return colorView;
    }

    /** Depth attachment view. */
    public GpuTextureView method_71640() {
        return field_60568;
    }
}

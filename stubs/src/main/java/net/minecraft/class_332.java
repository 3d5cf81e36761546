// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

// The GUI draw context. Nothing reaches a GPU here: fills, textures and items are dropped, while
// every string drawn is kept so a host can print what a frame showed.
public class class_332 {
    // Strings drawn since the host last cleared the list, in drawing order.
    public final List<String> drawnStrings = new ArrayList<>();

    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private boolean blurred;

    // Sized in scaled GUI pixels.
    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack method_51448() { return matrices; }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {}

    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    // Starts a new layer: nothing to layer without a GPU.
    public void method_71048() {}

    // The blur may run once per frame (per context); a second call is refused.
    public void method_71278() {
        if (blurred) throw new IllegalStateException("Can only blur once per frame");
        blurred = true;
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (text != null) drawnStrings.add(text);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        method_51433(renderer, text, x, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
        drawnStrings.add(text.text());
    }

    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {}

    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, int color) {}

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {}

    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {}

    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {}

    public void method_71501(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, float alpha) {}

    public void method_52709(RenderPipeline pipeline, class_1058 sprite, int x, int y, int width, int height) {}

    public void method_51427(class_1799 stack, int x, int y) {}

    public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {}
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

// An image in memory, one ARGB int per pixel. Decoding and PNG writing go through ImageIO.
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The format and useStb arguments are ignored; pixels live in a Java int array, where
     * Minecraft allocates native memory.
     */
    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        return method_4310(class_1012.field_4997, in);
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        return method_4309(new ByteArrayInputStream(bytes));
    }

    /**
     * The format is ignored and pixels always come out as ARGB ints; ImageIO takes any format it
     * has a reader for, such as JPEG, while Minecraft's reader accepts only PNG.
     */
    public static class_1011 method_4310(class_1012 format, InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: unknown format");
        class_1011 out = new class_1011(format, img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    public int method_61940(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void method_61941(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    // Copies every pixel of an image of the same size.
    public void method_4317(class_1011 other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image sizes differ");
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    public void method_4314(Path file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(img, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    // Pixel layouts; only RGBA is used.
    public enum class_1012 {
        field_4997
    }
}

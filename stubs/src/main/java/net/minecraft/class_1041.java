// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The game window: a size in pixels and a GUI scale; there is no native window (handle 0). */
public class class_1041 {
    private int width;
    private int height;
    private int scale;

    public class_1041(int width, int height, int scale) {
        resize(width, height, scale);
    }

    /** Host: resizes the window or changes the GUI scale. */
    public void resize(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = Math.max(1, scale);
    }

    /** Native handle; none exists here. */
    public long method_4490() {
        return 0L;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4495() {
        return scale;
    }

    /** Scaled (GUI) width, rounded up as a partial GUI pixel still shows. */
    public int method_4486() {
        return (width + scale - 1) / scale;
    }

    public int method_4502() {
        return (height + scale - 1) / scale;
    }
}

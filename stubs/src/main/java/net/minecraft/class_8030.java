// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A screen rectangle: position and size in GUI pixels. */
public final class class_8030 {
    private static final class_8030 EMPTY = new class_8030(0, 0, 0, 0);
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public class_8030(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The empty rectangle. */
    public static class_8030 method_48248() {
        return EMPTY;
    }

    /** Top edge. */
    public int method_49618() {
        return y;
    }

    /** Bottom edge. */
    public int method_49619() {
        return y + height;
    }

    /** Left edge. */
    public int method_49620() {
        return x;
    }

    /** Right edge. */
    public int method_49621() {
        return x + width;
    }

    /** The overlap with another rectangle, or null when they do not overlap. */
    public class_8030 method_49701(class_8030 other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        int right = Math.min(method_49621(), other.method_49621());
        int bottom = Math.min(method_49619(), other.method_49619());
        return left < right && top < bottom ? new class_8030(left, top, right - left, bottom - top) : null;
    }

    /** The bounds of this rectangle after a transform. */
    public class_8030 method_65185(Matrix3x2f transform) {
        Vector2f a = transform.transformPosition(x, y, new Vector2f());
        Vector2f b = transform.transformPosition(method_49621(), method_49619(), new Vector2f());
        int left = (int) Math.floor(Math.min(a.x, b.x));
        int top = (int) Math.floor(Math.min(a.y, b.y));
        int right = (int) Math.ceil(Math.max(a.x, b.x));
        int bottom = (int) Math.ceil(Math.max(a.y, b.y));
        return new class_8030(left, top, right - left, bottom - top);
    }
}

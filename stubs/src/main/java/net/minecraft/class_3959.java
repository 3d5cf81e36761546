// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A block raycast from start to end. Every block is tested as a full cube here, so the shape and fluid modes are kept only. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this(start, end, shapeType, fluidHandling, class_3726.method_16194());
    }

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 context) {
        this.start = start;
        this.end = end;
    }

    public class_243 start() {
        return start;
    }

    public class_243 end() {
        return end;
    }

    /** Which block shape is hit. */
    public enum class_3960 {
        /** The collision shape. */
        field_17558
    }

    /** Which fluids are hit. */
    public enum class_242 {
        /** None. */
        field_1348
    }
}

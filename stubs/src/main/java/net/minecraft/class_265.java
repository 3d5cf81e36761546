// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;

/** A voxel shape: a list of boxes, each {x0, y0, z0, x1, y1, z1}. */
public class class_265 {
    private final List<double[]> boxes;

    public class_265(double[]... boxes) {
        this.boxes = List.of(boxes);
    }

    /** Visits every box. */
    public void method_1089(Boxes visitor) {
        for (double[] b : boxes) visitor.accept(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /** Empty. */
    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** Highest coordinate along an axis, or negative infinity when empty. */
    public double method_1105(class_2350.class_2351 axis) {
        // The axis constants run x, y, z.
        int i = axis.ordinal();
        double max = Double.NEGATIVE_INFINITY;
        for (double[] b : boxes) max = Math.max(max, b[i + 3]);
        return max;
    }

    /** Takes one box. */
    @FunctionalInterface
    public interface Boxes {
        void accept(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Arrays;
import java.util.stream.Stream;

public enum class_2350 {
    field_11033(0, -1, 0),
    field_11036(0, 1, 0),
    field_11043(0, 0, -1),
    field_11035(0, 0, 1),
    field_11039(-1, 0, 0),
    field_11034(1, 0, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    int offsetX() { return dx; }
    int offsetY() { return dy; }
    int offsetZ() { return dz; }

    /** The direction closest to the given vector. */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        // Because the search starts at negative infinity, a zero vector gives field_11033, the
        // first constant with a dot product of 0. Minecraft starts just above zero and returns
        // field_11043 for it.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum class_2351 {
        field_11052
    }

    public enum class_2353 {
        field_11062(field_11043, field_11034, field_11035, field_11039);

        private final class_2350[] facings;

        class_2353(class_2350... facings) {
            this.facings = facings;
        }

        public Stream<class_2350> method_29716() {
            return Arrays.stream(facings);
        }
    }
}

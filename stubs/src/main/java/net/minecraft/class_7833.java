// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle into a real rotation. */
@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = angle -> new Quaternionf().rotationX(angle);
    class_7833 field_40716 = angle -> new Quaternionf().rotationY(angle);
    class_7833 field_40718 = angle -> new Quaternionf().rotationZ(angle);

    /** Rotation by an angle in radians. */
    Quaternionf rotation(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}

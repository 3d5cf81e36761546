// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import org.joml.Quaternionf;

/** Camera: keeps the position and look rotation the host gives it. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera; yaw and pitch in degrees, as entities keep them. */
    public void set(class_243 pos, float yaw, float pitch) {
        this.pos = pos;
        // Yaw 0 looks along +Z, so the camera turns by 180 - yaw around Y, then by pitch around X.
        rotation.rotationYXZ((float) Math.toRadians(180.0 - yaw), (float) Math.toRadians(-pitch), 0.0F);
    }

    /** Position. */
    public class_243 method_71156() {
        return pos;
    }

    /** Rotation. */
    public Quaternionf method_23767() {
        return rotation;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Game renderer: owns the camera and the overlay texture; drawing a frame does nothing here. */
public class class_757 {
    private final class_4184 camera = new class_4184();
    private final class_4608 overlay = new class_4608();
    /** Far-plane distance in blocks; the host sets it from the view distance. */
    public float viewDistanceBlocks = 256.0F;

    public class_4184 method_19418() {
        return camera;
    }

    public class_4608 method_22975() {
        return overlay;
    }

    /** Far-plane distance. */
    public float method_32796() {
        return viewDistanceBlocks;
    }
}

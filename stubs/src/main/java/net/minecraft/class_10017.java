// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Entity render state: what a renderer extracted from an entity for one frame. */
public class class_10017 {
    /** Squared distance to the camera. */
    public double field_53332;
    /** Name label, or null. */
    public class_2561 field_53337;

    /** Leash to draw. */
    public static class class_10018 {
    }

    /** One piece of the shadow. */
    public static class class_11680 {
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Shape drawing helpers. Nothing is drawn here. */
public final class class_9974 {
    /** Draws a shape's outline at an offset. */
    public static void method_62296(class_4587 matrices, class_4588 consumer, class_265 shape,
                                    double x, double y, double z, int argb, float lineWidth) {
    }
}

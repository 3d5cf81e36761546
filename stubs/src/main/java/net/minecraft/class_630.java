// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A model part. Nothing is drawn here. */
public class class_630 {
    /** Draws the part into a consumer. */
    public void method_22699(class_4587 matrices, class_4588 consumer, int light, int overlay, int color) {
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** GUI render state of one frame; nothing is drawn, so what is submitted is not kept. */
public class class_11246 {
    /** Adds a special element, drawn by the renderer registered for its class. */
    public void method_70922(class_11256 element) {
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Post effect processor. Its passes run on the GPU, so applying it does nothing here. */
public class class_279 {
    public class_279(class_2960 id) {
    }

    /** Runs the effect on a framebuffer. */
    public void method_1258(class_276 framebuffer, class_9920 pool) {
    }
}

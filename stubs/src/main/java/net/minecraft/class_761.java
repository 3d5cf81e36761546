// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** World renderer: no world is drawn here, so rebuilds and re-renders have nothing to do. */
public class class_761 {
    /** Rebuilds every chunk. */
    public void method_3279() {
    }

    /** Marks a block range for re-rendering. */
    public void method_18146(int x0, int y0, int z0, int x1, int y1, int z1) {
    }
}

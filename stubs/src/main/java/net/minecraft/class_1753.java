// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The bow. */
public class class_1753 extends class_1811 {
    class_1753() {
        super(384);
    }

    /** Draw progress 0..1 after the given ticks of use. */
    public static float method_7722(int useTicks) {
        float f = useTicks / 20.0f;
        f = (f * f + f * 2.0f) / 3.0f;
        return Math.min(f, 1.0f);
    }
}

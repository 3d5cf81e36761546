// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The mouse: its position in window pixels, set by the host. */
public class class_312 {
    private double x;
    private double y;

    /** Host: moves the mouse to window pixels. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** X in GUI units. */
    public double method_68879(class_1041 window) {
        return x * window.method_4486() / window.method_4480();
    }

    /** Y in GUI units. */
    public double method_68883(class_1041 window) {
        return y * window.method_4502() / window.method_4507();
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A potion: its colour and whether its effect is instant. */
public class class_1842 {
    final int color;
    private final boolean instant;

    class_1842(int color, boolean instant) {
        this.color = color;
        this.instant = instant;
    }

    public boolean method_8050() {
        return instant;
    }
}

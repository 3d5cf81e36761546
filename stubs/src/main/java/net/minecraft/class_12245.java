// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Layering transform of a render setup. */
public class class_12245 {
    public static final class_12245 field_63976 = new class_12245();

    private class_12245() {
    }
}

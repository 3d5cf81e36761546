// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Output target of a render setup. */
public class class_12246 {
    public static final class_12246 field_63983 = new class_12246();

    private class_12246() {
    }
}

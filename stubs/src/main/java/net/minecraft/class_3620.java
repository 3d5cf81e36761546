// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A map colour. */
public final class class_3620 {
    public static final class_3620 field_16008 = new class_3620();

    private class_3620() {
    }
}

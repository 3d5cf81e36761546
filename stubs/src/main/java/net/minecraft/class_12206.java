// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Per-dimension environment attributes, each its own instance. */
public final class class_12206 {
    public static final class_12206 field_63757 = new class_12206("respawn_anchor_works");

    private final String name;

    private class_12206(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

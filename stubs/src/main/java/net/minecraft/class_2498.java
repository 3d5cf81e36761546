// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A block's set of sounds. */
public final class class_2498 {
    public static final class_2498 field_27884 = new class_2498("respawn_anchor");

    private final String name;

    private class_2498(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

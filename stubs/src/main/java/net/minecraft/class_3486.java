// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Fluid tags, each its own instance. */
public final class class_3486 {
    public static final class_3486 field_15517 = new class_3486("water");
    public static final class_3486 field_15518 = new class_3486("lava");

    private final String name;

    private class_3486(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "#minecraft:" + name;
    }
}

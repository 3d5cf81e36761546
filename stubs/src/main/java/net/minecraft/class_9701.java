// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Kinds of effect an enchantment can have, each its own instance. */
public final class class_9701 {
    public static final class_9701 field_51676 = new class_9701("projectile_spread");

    private final String name;

    private class_9701(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}

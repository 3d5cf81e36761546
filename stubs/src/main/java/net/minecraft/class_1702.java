// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A player's food and saturation. */
public class class_1702 {
    protected float saturationLevel = 5.0f;

    public float method_7589() {
        return saturationLevel;
    }
}

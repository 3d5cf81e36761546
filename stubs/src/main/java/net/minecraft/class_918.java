// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Item renderer. */
public class class_918 {
    /** The consumer an item draws into; the glint would be a second layer, drawn nowhere here. */
    public static class_4588 method_23181(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        return provider.method_73477(layer);
    }
}

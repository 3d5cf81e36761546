// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sprite on a texture atlas. */
public class class_1058 {
    public class_1058(class_2960 atlas, class_2960 id) {
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Something blocks can be read from. */
public interface class_1920 {
    class_2680 method_8320(class_2338 pos);
}

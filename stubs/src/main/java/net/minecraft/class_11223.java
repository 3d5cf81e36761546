// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A HUD bar above the hotbar, 182 by 5 GUI pixels. */
public interface class_11223 {
    /** Left edge: the bar is centred. */
    default int method_70864(class_1041 window) {
        return (window.method_4486() - 182) / 2;
    }

    /** Top edge: just above the 22 px hotbar. */
    default int method_70867(class_1041 window) {
        return window.method_4502() - 29;
    }

    /** Draws the experience level. No text is kept for it here. */
    static void method_70866(class_332 ctx, class_327 textRenderer, int level) {
    }
}

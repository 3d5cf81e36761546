/*
 * Reads input state by polling GLFW on the game window directly, whether for a key binding's
 * current key or for a raw mouse button. It also supplies a binding's display label.
 */
package dev.weldera.aurora.input;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class KeyInput {
    private KeyInput() {}

    /** Falls back to the binding's own pressed state when the bound key can't be polled. */
    public static boolean isDown(class_310 mc, class_304 kb) {
        class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(kb);
        long h = mc.method_22683().method_4490();
        // Only a non-negative code on a mouse-button or keyboard key is polled; any other case
        // drops to the binding's own pressed state.
        if (key != null && key != class_3675.field_16237) {
            int code = key.method_1444();
            if (code >= 0) {
                class_3675.class_307 type = key.method_1442();
                if (type == class_3675.class_307.field_1672) {
                    return GLFW.glfwGetMouseButton(h, code) == GLFW.GLFW_PRESS;
                }
                if (type == class_3675.class_307.field_1668) {
                    return GLFW.glfwGetKey(h, code) == GLFW.GLFW_PRESS;
                }
            }
        }
        return kb.method_1434(); // fallback
    }

    /** GLFW button: 0 LMB, 1 RMB, 2 MMB. */
    public static boolean mouseDown(class_310 mc, int button) {
        return GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), button) == GLFW.GLFW_PRESS;
    }

    /**
     * Display text of the binding's key, which the keystroke boxes use as their label.
     */
    public static String label(class_304 km) {
        return km.method_16007().getString();
    }
}

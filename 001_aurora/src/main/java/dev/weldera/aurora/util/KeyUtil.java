package dev.weldera.aurora.util;

import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Raw polls of the game window. Codes 0-7 are mouse buttons (how a clicked button is stored as a
 * bind), higher codes are keyboard keys, and -1 (unbound) is never pressed.
 */
public final class KeyUtil {
    private KeyUtil() {}

    /** Also true while a screen is open. */
    public static boolean isKeyPressed(int code) {
        if (code < 0) return false;
        class_310 mc = class_310.method_1551();
        if (code <= GLFW.GLFW_MOUSE_BUTTON_LAST) {
            return GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), code) == GLFW.GLFW_PRESS;
        }
        return class_3675.method_15987(mc.method_22683(), code);
    }

    /** Pressed while playing: false whenever a screen (chat included) is open. */
    public static boolean isKeyPressedInGame(int code) {
        return class_310.method_1551().field_1755 == null && isKeyPressed(code);
    }
}

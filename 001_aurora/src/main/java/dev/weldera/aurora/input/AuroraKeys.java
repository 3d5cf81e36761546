/*
 * Creates three remappable key bindings with defaults Right Control, B and F6, and registers them
 * through Fabric's KeyBindingHelper under one shared aurora category. register must run before the
 * public fields are read; until then they are null and codeOf reports -1 for them.
 */
package dev.weldera.aurora.input;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/** Aurora's key bindings, registered under their own category and remappable in Controls. */
public final class AuroraKeys {
    private AuroraKeys() {}

    /**
     * A single category object is shared by all three bindings so they are listed together.
     */
    private static final class_304.class_11900 CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("aurora", "aurora"));

    public static class_304 menu;
    public static class_304 emoteWheel;
    public static class_304 creator;

    public static void register() {
        menu = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.aurora.menu",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_RIGHT_CONTROL,
                CATEGORY));
        emoteWheel = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.aurora.emote_wheel",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_B,
                CATEGORY));
        creator = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.aurora.creator",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                CATEGORY));
    }

    /** Current bound key code after Controls remapping, or -1 when unbound. */
    public static int codeOf(class_304 binding) {
        // Reads the binding's current key through KeyBindingHelper, so a remap in Controls takes
        // effect. A null binding, no bound key, or a key code of -1 all give -1.
        if (binding == null) return -1;
        class_3675.class_306 bound = KeyBindingHelper.getBoundKeyOf(binding);
        return (bound == null || bound.method_1444() == -1)
                ? -1
                : bound.method_1444();
    }

    public static int menuCode() { return codeOf(menu); }

    public static int emoteCode() { return codeOf(emoteWheel); }
}

package dev.weldera.aurora.gui;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Shared copy/paste helpers for GUI text fields.
 * Ctrl+V pastes, Ctrl+C copies.
 */
public final class Clip {
    private Clip() {}

    /** True for a paste chord (GLFW delivers Ctrl+V as the V key). */
    public static boolean isPaste(int key, int modifiers) {
        return key == GLFW.GLFW_KEY_V && hasCtrl(modifiers);
    }

    /** True for a copy chord (Ctrl+C). */
    public static boolean isCopy(int key, int modifiers) {
        return key == GLFW.GLFW_KEY_C && hasCtrl(modifiers);
    }

    private static boolean hasCtrl(int modifiers) {
        // Super counts too, so the Cmd chord also copies and pastes.
        return (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
    }

    /** Clipboard text for a single-line field: runs of spaces collapse,
     *  the ends are trimmed. */
    public static String paste() {
        String clip = class_310.method_1551().field_1774.method_1460();
        if (clip == null) return "";
        // Only spaces collapse. Tabs and inner newlines are kept, and the trim strips any
        // whitespace at the ends.
        return clip.replaceAll("[ ]+", " ").trim();
    }

    /** Clipboard text for a multi-line field: newlines and carriage returns
     *  all become \n, tabs become spaces, nothing collapses or trims. */
    public static String pasteLines() {
        String clip = class_310.method_1551().field_1774.method_1460();
        if (clip == null) return "";
        // \r\n is replaced first so it becomes a single \n rather than two.
        return clip.replace("\r\n", "\n").replace("\r", "\n").replace("\t", " ");
    }

    /** Pastes into `current` honouring `max`, returns the new string. */
    public static String paste(String current, int max) {
        String joined = current + paste();
        // Cuts to max characters, which also shortens a `current` that was already over the limit.
        return joined.length() <= max ? joined : joined.substring(0, max);
    }

    /** Puts `text` on the system clipboard. */
    public static void copy(String text) {
        // A null or empty copy leaves the clipboard untouched.
        if (text != null && !text.isEmpty()) {
            class_310.method_1551().field_1774.method_1455(text);
        }
    }
}

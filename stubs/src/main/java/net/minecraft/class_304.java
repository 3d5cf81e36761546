// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A key binding: its name, default and bound key, category, and pressed state. */
public class class_304 {
    // Every binding made, so a key event reaches all bindings on that key.
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    /** The bound key; Controls rebinding sets it. */
    public class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;
    /** Sprint and sneak follow their toggle option: while it is on, a press flips the binding and a release does nothing. */
    java.util.function.BooleanSupplier toggled = () -> false;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.defaultKey = new class_3675.class_306(type, code);
        this.field_1655 = defaultKey;
        ALL.add(this);
    }

    /** Host side of a key event: every binding on the key follows it; a press counts once. */
    public static void onKey(class_3675.class_306 key, boolean down) {
        for (class_304 kb : ALL) {
            if (!kb.field_1655.equals(key)) continue;
            if (down && !kb.pressed) kb.timesPressed++;
            kb.method_23481(down);
        }
    }

    public String method_1431() {
        return translationKey;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        if (!toggled.getAsBoolean()) this.pressed = pressed;
        else if (pressed) this.pressed = !this.pressed;
    }

    /** Translation key of the bound key. */
    public String method_1428() {
        return field_1655.translationKey();
    }

    /** Shown name of the bound key. */
    public class_2561 method_16007() {
        return field_1655.displayName();
    }

    /** True once for each press not yet consumed. */
    public boolean wasPressed() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Key binding category. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}

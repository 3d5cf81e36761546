// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Registered key bindings, in order, for the host to add to the options and feed key presses. */
public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // The same binding twice is refused, as a second entry would double its presses.
        if (KEYS.contains(keyBinding)) throw new IllegalArgumentException("key binding registered twice");
        KEYS.add(keyBinding);
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return keyBinding.field_1655;
    }

    public static List<class_304> registered() {
        return Collections.unmodifiableList(KEYS);
    }
}

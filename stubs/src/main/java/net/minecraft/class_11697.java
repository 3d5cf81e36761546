// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Holds the texture atlases by id. */
public class class_11697 {
    private final Map<class_2960, Atlas> atlases = new HashMap<>();

    /** The atlas with an id. */
    public Atlas method_73025(class_2960 id) {
        return atlases.computeIfAbsent(id, Atlas::new);
    }

    /** One atlas: its sprites by id. */
    public static final class Atlas {
        private final class_2960 id;
        private final Map<class_2960, class_1058> sprites = new HashMap<>();

        Atlas(class_2960 id) {
            this.id = id;
        }

        /** The sprite with an id. */
        public class_1058 method_4608(class_2960 sprite) {
            return sprites.computeIfAbsent(sprite, s -> new class_1058(id, s));
        }
    }
}

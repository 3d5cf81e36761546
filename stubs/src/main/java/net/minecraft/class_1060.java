// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The textures registered by id.
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    // A new texture under a taken id replaces (and closes) the old one.
    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1043 old = textures.remove(id);
        if (old != null) old.close();
    }

    // The texture under the id, or null when none is registered.
    public class_1043 method_4619(class_2960 id) {
        return textures.get(id);
    }
}

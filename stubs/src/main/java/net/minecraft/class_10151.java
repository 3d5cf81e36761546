// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Shader loader: hands out one post effect processor per id. */
public class class_10151 {
    private final Map<class_2960, class_279> postEffects = new HashMap<>();

    /** The post effect for an id, made on first use; targets name the framebuffers it may use. */
    public class_279 method_62941(class_2960 id, Set<class_2960> targets) {
        return postEffects.computeIfAbsent(id, class_279::new);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.io.InputStream;
import java.util.Optional;

/** Resources by id. */
public interface class_3300 {
    /** The resource at the id, or empty. */
    Optional<class_3298> method_14486(class_2960 id);

    /** Resources from the class path, at assets/<namespace>/<path>, as the game's and mods' jars hold them. */
    static class_3300 classPath(ClassLoader loader) {
        return id -> {
            String path = "assets/" + id.method_12836() + "/" + id.method_12832();
            if (loader.getResource(path) == null) return Optional.empty();
            return Optional.of(new class_3298(() -> {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null) throw new java.io.FileNotFoundException(path);
                return in;
            }));
        };
    }
}

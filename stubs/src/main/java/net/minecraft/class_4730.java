// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.function.Function;

/** A sprite named by atlas and texture id. */
public class class_4730 {
    private final class_2960 atlas;

    public class_4730(class_2960 atlas, class_2960 texture) {
        this.atlas = atlas;
    }

    /** The consumer for this sprite, in the layer the factory makes for its atlas. */
    public class_4588 method_24145(class_11701 sprites, class_4597 provider, Function<class_2960, class_1921> layers) {
        return provider.method_73477(layers.apply(atlas));
    }
}

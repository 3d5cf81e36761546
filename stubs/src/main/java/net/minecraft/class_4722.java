// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Sprites of the shared texture atlases. */
public final class class_4722 {
    private static final class_2960 BANNER_ATLAS = class_2960.method_60656("textures/atlas/banner_patterns.png");
    /** The banner base layer. */
    public static final class_4730 field_49770 = new class_4730(BANNER_ATLAS, class_2960.method_60656("entity/banner/base"));

    /** The sprite of a banner pattern, named after the pattern's id. */
    public static class_4730 method_33083(class_6880<?> pattern) {
        class_2960 id = pattern.method_40230().map(class_5321::method_29177).orElse(class_2960.method_60656("base"));
        return new class_4730(BANNER_ATLAS, class_2960.method_60655(id.method_12836(), "entity/banner/" + id.method_12832()));
    }
}

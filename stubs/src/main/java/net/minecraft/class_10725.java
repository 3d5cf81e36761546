// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Ids of the texture atlases. */
public final class class_10725 {
    public static final class_2960 field_64477 = class_2960.method_60656("items");
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Ids of the debug overlay entries. */
public final class class_11631 {
    public static final class_2960 field_61581 = class_2960.method_60656("entity_hitboxes");
}

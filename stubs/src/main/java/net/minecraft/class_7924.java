// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Keys of the registries. */
public class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.method_29180(class_2960.method_60656("block"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29180(class_2960.method_60656("enchantment"));
    // Keys of the other registries the stand-ins hold; the code does not name them.
    static final class_5321<class_2378<class_1792>> ITEM = class_5321.method_29180(class_2960.method_60656("item"));
    static final class_5321<class_2378<class_3414>> SOUND_EVENT = class_5321.method_29180(class_2960.method_60656("sound_event"));
}

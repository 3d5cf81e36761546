// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Set;

/** Enchantment keys, and the enchantment registry a world carries. */
public class class_1893 {
    static final class_2378<class_1887> REGISTRY = new class_2378<>(class_7924.field_41265);

    public static final class_5321<class_1887> field_9108 = register("multishot",
            new class_1887(class_2561.method_43469("enchantment.minecraft.multishot"), Set.of(class_1802.field_8399),
                    Set.of(class_9701.field_51676)));

    private static class_5321<class_1887> register(String id, class_1887 enchantment) {
        class_5321<class_1887> key = class_5321.method_29179(class_7924.field_41265, class_2960.method_60656(id));
        class_2378.method_39197(REGISTRY, key, enchantment);
        return key;
    }
}

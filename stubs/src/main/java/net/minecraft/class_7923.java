// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Map;

/** The static registries, filled by the Items, Blocks and SoundEvents stand-ins. */
public class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.ITEM);
    public static final class_2378<class_3414> field_41172 = new class_2378<>(class_7924.SOUND_EVENT);

    static {
        // Loading the holders registers their entries before anyone reads a registry.
        load(class_2246.class, class_1802.class, class_3417.class);
    }

    private static void load(Class<?>... holders) {
        for (Class<?> c : holders) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The registries a world carries (only enchantments are asked for). */
    public static final class Dynamic {
        static final Dynamic INSTANCE = new Dynamic();
        private final Map<class_5321<?>, class_2378<?>> registries = Map.of(class_7924.field_41265, class_1893.REGISTRY);

        private Dynamic() {
        }

        @SuppressWarnings("unchecked")
        public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
            class_2378<?> registry = registries.get(key);
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return (class_2378<T>) registry;
        }
    }
}

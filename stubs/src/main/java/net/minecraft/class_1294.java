// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Status effect types. */
public class class_1294 {
    private static final class_2378<Type> REGISTRY = new class_2378<>(class_5321.method_29180(class_2960.method_60656("mob_effect")));

    public static final class_6880<Type> field_5910 = register("strength", true);
    public static final class_6880<Type> field_5911 = register("weakness", false);

    private static class_6880<Type> register(String id, boolean beneficial) {
        Type type = REGISTRY.add(class_2960.method_60656(id), new Type(id, beneficial));
        return REGISTRY.entryOf(type);
    }

    /** A status effect: its name and whether it helps. */
    public static final class Type {
        private final String id;
        private final boolean beneficial;

        Type(String id, boolean beneficial) {
            this.id = id;
            this.beneficial = beneficial;
        }

        public boolean method_5573() {
            return beneficial;
        }

        public class_2561 method_5560() {
            return class_2561.method_43469("effect.minecraft." + id);
        }
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Entity attributes. */
public class class_5134 {
    private static final class_2378<Attribute> REGISTRY = new class_2378<>(class_5321.method_29180(class_2960.method_60656("attribute")));

    public static final class_6880<Attribute> field_23721 = register("attack_damage", 1.0);

    private static class_6880<Attribute> register(String id, double base) {
        return REGISTRY.entryOf(REGISTRY.add(class_2960.method_60656(id), new Attribute(base)));
    }

    /** An attribute with its base value. */
    public static final class Attribute {
        private final double base;

        Attribute(double base) {
            this.base = base;
        }

        double base() {
            return base;
        }
    }

    /** An amount added to an attribute. */
    public record Modifier(double comp_2449) {
    }
}

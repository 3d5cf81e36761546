// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Data component types an item stack can carry. */
public class class_9334 {
    public static final Type<class_9278> field_49649 = new Type<>("charged_projectiles");
    public static final Type<class_1844> field_49651 = new Type<>("potion_contents");
    public static final Type<class_9307> field_49619 = new Type<>("banner_patterns");
    public static final Type<class_1767> field_49620 = new Type<>("base_color");
    public static final Type<Boolean> field_49641 = new Type<>("enchantment_glint_override");
    public static final Type<Food> field_50075 = new Type<>("food");
    // Read by the stack's enchantment getter; the code does not name it.
    static final Type<class_9304> ENCHANTMENTS = new Type<>("enchantments");

    /** What eating an item gives. */
    public record Food(int nutrition, float saturation) {
    }

    /** A component type; the value type is T. */
    public static final class Type<T> {
        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "minecraft:" + name;
        }
    }
}

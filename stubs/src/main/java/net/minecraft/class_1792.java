// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An item type: durability, attack bonus, how it is used and the components its stacks start with. */
public class class_1792 {
    final int maxDamage;
    final double attackDamage;
    class_1839 useAction = class_1839.field_8952;
    final Map<class_9334.Type<?>, Object> components = new HashMap<>();

    public class_1792() {
        this(0, 0.0);
    }

    class_1792(int maxDamage, double attackDamage) {
        this.maxDamage = maxDamage;
        this.attackDamage = attackDamage;
    }

    /** Makes this a food eaten over 32 ticks. */
    class_1792 food(int nutrition, float saturation) {
        useAction = class_1839.field_8950;
        components.put(class_9334.field_50075, new class_9334.Food(nutrition, saturation));
        return this;
    }

    public class_2561 method_63680() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? class_2561.method_43470(toString())
                : class_2561.method_43469("item." + id.method_12836() + "." + id.method_12832().replace('/', '.'));
    }

    public class_6880.class_6883<class_1792> method_40131() {
        return class_7923.field_41178.entryOf(this);
    }

    public class_1839 method_7853(class_1799 stack) {
        return useAction;
    }

    /** Ticks the item can be held in use. */
    public int method_7881(class_1799 stack, class_1309 user) {
        return useAction == class_1839.field_8952 ? 0 : 32;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered_item" : id.toString();
    }
}

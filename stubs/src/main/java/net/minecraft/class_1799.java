// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** Item stack: an item, a count, damage and data components. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9334.Type<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    void shrink(int amount) {
        count -= amount;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a == b) return true;
        return a.method_7947() == b.method_7947() && a.method_7909() == b.method_7909()
                && a.damage == b.damage && a.components.equals(b.components);
    }

    public boolean method_7963() {
        return item.maxDamage > 0;
    }

    public int method_7936() {
        return item.maxDamage;
    }

    public int method_7919() {
        return damage;
    }

    public void method_7974(int damage) {
        this.damage = Math.max(0, Math.min(damage, item.maxDamage));
    }

    /** Wears the stack by {@code amount}; a worn-out stack is used up. */
    public void method_71012(int amount, class_1309 user, class_1268 hand) {
        if (!method_7963() || amount <= 0) return;
        damage += amount;
        if (damage >= item.maxDamage) count = 0;
    }

    public int method_7935(class_1309 user) {
        return item.method_7881(this, user);
    }

    public class_9304 method_58657() {
        return method_58695(class_9334.ENCHANTMENTS, class_9304.EMPTY);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9334.Type<? extends T> type) {
        // Components set on the stack, else those the item gives every stack.
        Object value = components.containsKey(type) ? components.get(type) : item.components.get(type);
        return (T) value;
    }

    public <T> T method_58695(class_9334.Type<? extends T> type, T fallback) {
        T value = method_58694(type);
        return value != null ? value : fallback;
    }

    /** Sets a component and returns the value it had. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9334.Type<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Hands each attribute modifier the item gives in {@code slot} to {@code consumer}. */
    public void method_57354(class_1304 slot, BiConsumer<class_6880<class_5134.Attribute>, class_5134.Modifier> consumer) {
        if (slot == class_1304.field_6173 && item.attackDamage != 0.0) {
            consumer.accept(class_5134.field_23721, new class_5134.Modifier(item.attackDamage));
        }
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}

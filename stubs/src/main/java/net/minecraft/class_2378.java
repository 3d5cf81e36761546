// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Registry: values by id, in registration order. */
public class class_2378<T> implements Iterable<T> {
    private final class_5321<class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    class_2378(class_5321<class_2378<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        // A repeated id or value silently replaces the earlier entry here. Minecraft's registry
        // throws on a duplicate key or value, and on registration once frozen.
        class_6880.class_6883<V> entry = new class_6880.class_6883<>(key, value);
        registry.byId.put(key.method_29177(), entry);
        registry.byValue.put(value, entry);
        return value;
    }

    /** Registers {@code value} under {@code id} in this registry. */
    <V extends T> V add(class_2960 id, V value) {
        return method_39197(this, class_5321.method_29179(key, id), value);
    }

    /** The entry of a registered value, or null. */
    class_6880.class_6883<T> entryOf(T value) {
        return byValue.get(value);
    }

    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry == null ? null : entry.method_40230().get().method_29177();
    }

    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public T method_63535(class_2960 id) {
        class_6880.class_6883<T> entry = byId.get(id);
        return entry == null ? null : entry.comp_349();
    }

    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> out = new LinkedHashSet<>();
        for (class_6880.class_6883<T> e : byId.values()) out.add(Map.entry(e.method_40230().get(), e.comp_349()));
        return out;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }
}

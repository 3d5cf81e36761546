// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;

/** Enchantments on a stack with their levels. */
public final class class_9304 {
    static final class_9304 EMPTY = new class_9304(new Object2IntOpenHashMap<>());

    private final Object2IntOpenHashMap<class_6880<class_1887>> levels;

    class_9304(Object2IntOpenHashMap<class_6880<class_1887>> levels) {
        this.levels = levels;
    }

    public Set<class_6880<class_1887>> method_57534() {
        return levels.keySet();
    }

    public Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() {
        return levels.object2IntEntrySet();
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Set;

/** An enchantment: its name, the items it goes on and its effects. */
public final class class_1887 {
    private final class_2561 description;
    private final ItemList items;
    private final Set<class_9701> effects;

    class_1887(class_2561 description, Set<class_1792> items, Set<class_9701> effects) {
        this.description = description;
        this.items = new ItemList(items);
        this.effects = effects;
    }

    public class_2561 comp_2686() {
        return description;
    }

    public ItemList method_56109() {
        return items;
    }

    boolean hasEffect(class_9701 effect) {
        return effects.contains(effect);
    }

    /** The items an enchantment supports. */
    public static final class ItemList {
        private final Set<class_1792> items;

        ItemList(Set<class_1792> items) {
            this.items = items;
        }

        public boolean method_40241(class_6880<class_1792> item) {
            return items.contains(item.comp_349());
        }
    }
}

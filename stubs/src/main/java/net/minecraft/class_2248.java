// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Map;

/** A block type with its default state. */
public class class_2248 extends class_4970 {
    private final class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        this.defaultState = new class_2680(this, defaultProperties());
    }

    /** Properties of the default state; blocks with properties override this. */
    Map<class_2680.Property<?>, Comparable<?>> defaultProperties() {
        return Map.of();
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** Blast resistance. */
    public float method_9520() {
        return settings.resistance;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}

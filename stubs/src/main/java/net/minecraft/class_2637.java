// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** Several blocks of one chunk section changed. */
public class class_2637 {
    private final Map<class_2338, class_2680> changes;

    public class_2637(Map<class_2338, class_2680> changes) {
        this.changes = new LinkedHashMap<>(changes);
    }

    /** Visits each changed position with its new state. */
    public void method_30621(BiConsumer<class_2338, class_2680> visitor) {
        changes.forEach(visitor);
    }
}

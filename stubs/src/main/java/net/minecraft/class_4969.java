// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Map;

/** Respawn anchor: a block with a charge count 0..4. */
public class class_4969 extends class_2248 {
    public static final class_2680.Property<Integer> field_23153 = new class_2680.Property<>("charges");

    public class_4969(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    Map<class_2680.Property<?>, Comparable<?>> defaultProperties() {
        return Map.of(field_23153, 0);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;

/** Banner (and shield) pattern layers. */
public record class_9307(List<class_9307.class_9308> comp_2428) {
    public static final class_9307 field_49404 = new class_9307(List.of());

    /** One layer: a pattern in a colour. */
    public record class_9308(class_6880<Pattern> comp_2429, class_1767 comp_2430) {
    }

    /** A banner pattern, known by the id of its texture. */
    public record Pattern(class_2960 assetId) {
    }
}

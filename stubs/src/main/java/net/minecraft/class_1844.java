// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Optional;

/** The potion a stack holds, if any. */
public record class_1844(Optional<class_6880<class_1842>> comp_2378) {
    public static final class_1844 field_49274 = new class_1844(Optional.empty());

    // Colour of a potion without effects.
    private static final int DEFAULT_COLOR = -13083194;

    public int method_8064() {
        return comp_2378.map(p -> p.comp_349().color).orElse(DEFAULT_COLOR);
    }
}

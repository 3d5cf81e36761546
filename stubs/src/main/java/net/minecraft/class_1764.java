// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Optional;

/** The crossbow. */
public class class_1764 extends class_1811 {
    // Ticks of use to load a bolt.
    private static final int PULL_TICKS = 25;

    class_1764() {
        super(465);
    }

    public static int method_7775(class_1799 stack, class_1309 user) {
        return PULL_TICKS;
    }

    public static boolean method_7781(class_1799 stack) {
        class_9278 charged = stack.method_58694(class_9334.field_49649);
        return charged != null && !charged.method_57442();
    }

    /** Sounds played while loading: at the start, halfway and when loaded. */
    public record class_9693(Optional<class_6880<class_3414>> comp_2673, Optional<class_6880<class_3414>> comp_2674,
                             Optional<class_6880<class_3414>> comp_2675) {
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Set;

/** Named framebuffer sets that post effects may write to. */
public final class class_9960 {
    /** Only the main framebuffer. */
    public static final Set<class_2960> field_53902 = Set.of(class_2960.method_60656("main"));
}

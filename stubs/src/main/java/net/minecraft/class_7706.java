// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// The creative inventory tabs, in display order; whoever builds the item groups adds them here.
public final class class_7706 {
    public static final List<class_1761> groups = new ArrayList<>();

    public static List<class_1761> method_47341() {
        return groups;
    }
}

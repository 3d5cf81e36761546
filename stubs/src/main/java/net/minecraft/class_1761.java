// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Collection;
import java.util.List;

/** A creative tab: its name, whether it is a special tab and the stacks it shows. */
public class class_1761 {
    private final class_2561 name;
    private final boolean special;
    private final List<class_1799> stacks;

    public class_1761(class_2561 name, boolean special, List<class_1799> stacks) {
        this.name = name;
        this.special = special;
        this.stacks = List.copyOf(stacks);
    }

    public class_2561 method_7737() {
        return name;
    }

    public boolean method_7752() {
        return special;
    }

    public boolean method_47311() {
        return !stacks.isEmpty();
    }

    public Collection<class_1799> method_47313() {
        return stacks;
    }
}

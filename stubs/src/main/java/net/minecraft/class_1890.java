// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Enchantment queries on stacks. */
public class class_1890 {
    public static class_9304 method_57532(class_1799 stack) {
        return stack.method_58657();
    }

    /** Whether any enchantment on the stack has the given effect. */
    public static boolean method_60142(class_1799 stack, class_9701 effect) {
        for (class_6880<class_1887> e : stack.method_58657().method_57534()) {
            if (e.comp_349().hasEffect(effect)) return true;
        }
        return false;
    }
}

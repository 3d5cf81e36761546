// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** One inventory slot set by the server. */
public class class_2653 {
    private final class_1799 stack;

    public class_2653(int slot, class_1799 stack) {
        this.stack = stack;
    }

    public class_1799 method_11449() {
        return stack;
    }
}

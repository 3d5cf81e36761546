// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Thrown potion. */
public class class_1686 extends class_3857 {
    class_1686(class_1299<? extends class_1686> type, class_1937 world, class_243 pos, class_1799 stack) {
        super(type, world, pos, stack);
    }
}

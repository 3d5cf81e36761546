// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A lingering potion. */
public class class_1803 extends class_4537 {
    @Override
    public class_1676 method_58648(class_1937 world, class_243 pos, class_1799 stack, class_2350 direction) {
        return new class_1686(class_1299.LINGERING_POTION, world, pos, stack);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Thrown ender pearl. */
public class class_1684 extends class_3857 {
    public class_1684(class_1937 world, class_1309 owner, class_1799 stack) {
        super(class_1299.ENDER_PEARL, owner, world, stack);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A throwable potion item; each kind makes its own thrown entity. */
public abstract class class_4537 extends class_1792 {
    /** The thrown entity, at a position, for a stack, facing a direction. */
    public abstract class_1676 method_58648(class_1937 world, class_243 pos, class_1799 stack, class_2350 direction);
}

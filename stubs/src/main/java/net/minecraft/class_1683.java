// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Thrown bottle o' enchanting. */
public class class_1683 extends class_3857 {
    public class_1683(class_1937 world, class_1309 owner, class_1799 stack) {
        super(class_1299.EXPERIENCE_BOTTLE, owner, world, stack);
    }
}

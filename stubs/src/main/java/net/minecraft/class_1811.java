// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A bow or crossbow. */
public abstract class class_1811 extends class_1792 {
    class_1811(int maxDamage) {
        super(maxDamage, 0.0);
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        return 72000;
    }
}

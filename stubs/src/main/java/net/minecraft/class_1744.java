// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Arrow item: makes the arrow entity that a weapon fires. */
public class class_1744 extends class_1792 {
    public class_1665 method_7702(class_1937 world, class_1799 stack, class_1309 shooter, class_1799 weapon) {
        class_1665 arrow = new class_1665(class_1299.field_6122, world);
        arrow.method_33574(shooter.method_33571().method_1023(0.0, 0.1, 0.0));
        arrow.method_7432(shooter);
        return arrow;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** End crystal. */
public class class_1511 extends class_1297 {
    public int field_7034;

    public class_1511(class_1299<? extends class_1511> type, class_1937 world) {
        super(type, world);
    }

    public class_1511(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6110, world);
        method_5808(x, y, z, 0.0f, 0.0f);
    }

    public void method_6839(boolean showBottom) {
    }
}

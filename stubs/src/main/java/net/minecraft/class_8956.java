// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Wind charge thrown by a player. */
public class class_8956 extends class_1668 {
    public class_8956(class_1657 user, class_1937 world, double x, double y, double z) {
        super(class_1299.WIND_CHARGE, world);
        method_5808(x, y, z, user.method_36454(), user.method_36455());
        method_7432(user);
    }
}

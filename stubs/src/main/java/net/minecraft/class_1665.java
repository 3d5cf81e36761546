// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Arrow-like projectile that can stick in blocks. */
public class class_1665 extends class_1676 {
    public class_1665(class_1299<? extends class_1665> type, class_1937 world) {
        super(type, world);
    }

    public void method_7439(boolean critical) {
    }
}

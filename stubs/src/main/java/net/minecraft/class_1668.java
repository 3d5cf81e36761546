// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Projectile that flies straight and bursts, such as a wind charge. */
public abstract class class_1668 extends class_1676 {
    protected class_1668(class_1299<? extends class_1668> type, class_1937 world) {
        super(type, world);
    }
}

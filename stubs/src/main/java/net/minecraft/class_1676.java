// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Projectile: an entity with an owner that is shot with a velocity. */
public abstract class class_1676 extends class_1297 {
    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 owner) {
    }

    /**
     * Aims along pitch/yaw (degrees; roll is added to the pitch for the rise) at {@code speed}
     * blocks a tick, plus the shooter's own motion. The spread is left out.
     */
    public void method_24919(class_1297 shooter, float pitch, float yaw, float roll, float speed, float divergence) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(yaw);
        class_243 dir = new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(Math.toRadians(pitch + roll)),
                Math.cos(y) * Math.cos(p)).method_1029().method_1021(speed);
        class_243 carried = shooter.method_18798();
        method_18799(dir.method_1031(carried.field_1352, 0.0, carried.field_1350));
        method_36456(yaw);
        method_36457(pitch);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.UUID;

/** Entity spawn packet. */
public class class_2604 {
    /**
     * The stub keeps no pitch, yaw, head yaw or extra entity data, which the game's spawn packet
     * carries.
     */
    private final int entityId;
    private final UUID uuid;
    private final class_1299<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final class_243 velocity;

    public class_2604(int entityId, UUID uuid, class_1299<?> type, double x, double y, double z, class_243 velocity) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.velocity = velocity;
    }

    public int entityId() {
        return entityId;
    }

    public UUID method_11164() {
        return uuid;
    }

    public class_1299<?> method_11169() {
        return type;
    }

    public double method_11175() {
        return x;
    }

    public double method_11174() {
        return y;
    }

    public double method_11176() {
        return z;
    }

    public class_243 method_73084() {
        return velocity;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An entity status byte (hurt, totem pop, use finished...). */
public class class_2663 {
    private final int entityId;
    private final byte status;

    public class_2663(int entityId, byte status) {
        this.entityId = entityId;
        this.status = status;
    }

    /** The entity in that world, or null when it is not there. */
    public class_1297 method_11469(class_1937 world) {
        return world.method_8469(entityId);
    }

    public byte method_11470() {
        return status;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Entity: id, UUID, position, velocity, rotation and a few flags; no physics. */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private final class_1937 world;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean removed;
    protected final class_5819 field_5974 = class_5819.create();
    protected int field_6012;   // age in ticks
    // Flags the code reads; subclasses and the host set them.
    protected boolean sneaking;
    protected boolean invisible;
    protected boolean swimming;
    protected boolean touchingWater;
    protected class_1297 vehicle;
    protected boolean hasPassengers;

    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_5982;
    public float field_6004;
    public boolean field_5960;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() { return type; }
    public class_1937 method_73183() { return world; }

    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    public class_2561 method_5477() { return class_2561.method_43470(type.toString()); }

    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public class_243 method_73189() { return pos; }
    public int method_31477() { return class_3532.method_15357(pos.field_1352); }
    public int method_31479() { return class_3532.method_15357(pos.field_1350); }

    public class_2338 method_24515() {
        return new class_2338(class_3532.method_15357(pos.field_1352), class_3532.method_15357(pos.field_1351),
                class_3532.method_15357(pos.field_1350));
    }

    public void method_33574(class_243 pos) { this.pos = pos; }

    /** Moves and turns the entity, last position and rotation included. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.pos = new class_243(x, y, z);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
        field_5982 = yaw;
        field_6004 = pitch;
    }

    /** Position between the last tick's and this one. */
    public class_243 method_30950(float delta) {
        return new class_243(class_3532.method_16436(delta, field_6014, pos.field_1352),
                class_3532.method_16436(delta, field_6036, pos.field_1351),
                class_3532.method_16436(delta, field_5969, pos.field_1350));
    }

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public float method_5705(float delta) { return class_3532.method_16439(delta, field_5982, yaw); }
    public float method_5695(float delta) { return class_3532.method_16439(delta, field_6004, pitch); }

    /** Only living entities keep a body and head yaw. */
    public void method_5636(float yaw) {
    }

    public void method_5847(float yaw) {
    }

    public class_2350 method_5735() {
        return class_2350.method_10142(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
    }

    public float method_17681() { return type.width(); }
    public float method_17682() { return method_18377(method_18376()).comp_2186(); }

    /**
     * The pose comes only from the sneaking flag here; the game reads it from the entity's tracked
     * data.
     */
    public Pose method_18376() { return sneaking ? Pose.CROUCHING : Pose.STANDING; }

    /** Size in a pose: crouching takes off a sixth of the height. */
    public Dimensions method_18377(Pose pose) {
        float h = type.height();
        return new Dimensions(type.width(), pose == Pose.CROUCHING ? h * 5.0f / 6.0f : h);
    }
    /**
     * Eye height here is always 0.85 of the standing height, even when crouching; the game takes
     * it from the dimensions of the current pose.
     */
    protected float eyeHeight() { return type.height() * 0.85f; }

    public class_238 method_5829() {
        double w = method_17681() / 2.0;
        return new class_238(pos.field_1352 - w, pos.field_1351, pos.field_1350 - w,
                pos.field_1352 + w, pos.field_1351 + method_17682(), pos.field_1350 + w);
    }

    public class_243 method_33571() { return pos.method_1031(0.0, eyeHeight(), 0.0); }
    public class_243 method_5836(float delta) { return method_30950(delta).method_1031(0.0, eyeHeight(), 0.0); }

    /** Unit vector the entity looks along. */
    public class_243 method_5828(float delta) {
        double p = Math.toRadians(method_5695(delta));
        double y = Math.toRadians(method_5705(delta));
        return new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public double method_5858(class_1297 other) { return pos.method_1025(other.pos); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    /** First block along the look vector within {@code range}, or a miss at its end. */
    public class_239 method_5745(double range, float delta, boolean fluids) {
        class_243 from = method_5836(delta);
        // The fluids flag is ignored here; the game uses it to decide whether fluids stop the ray.
        return world.blockRaycast(from, from.method_1019(method_5828(delta).method_1021(range)));
    }

    /** Takes id, UUID, position and velocity from a spawn packet. */
    public void method_31471(class_2604 packet) {
        method_5838(packet.entityId());
        method_5826(packet.method_11164());
        // The current yaw and pitch are kept; the game takes them from the spawn packet.
        method_5808(packet.method_11175(), packet.method_11174(), packet.method_11176(), yaw, pitch);
        method_18799(packet.method_73084());
    }

    /** Handles a status byte the server sent for this entity. */
    public void method_5711(byte status) {
    }

    public class_5819 method_59922() { return field_5974; }

    public boolean method_31481() { return removed; }
    public boolean method_5805() { return !removed; }
    public void method_31472() { removed = true; }

    /** Only players can be spectators. */
    public boolean method_7325() { return false; }

    public boolean method_5715() { return sneaking; }
    public boolean method_18276() { return sneaking; }
    public boolean method_5767() { return invisible; }
    public boolean method_5681() { return swimming; }
    public boolean method_5799() { return touchingWater; }

    public class_1297 method_5854() { return vehicle; }
    public boolean method_5782() { return hasPassengers; }

    /** Body poses. */
    public enum Pose {
        STANDING, CROUCHING
    }

    /** Width and height of an entity. */
    public record Dimensions(float width, float comp_2186) {
    }

    public enum class_5529 {
        field_26999
    }
}

package dev.weldera.aurora.input;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.EmoteEngine;

import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Free-look camera while an own emote plays.
 *
 * Active while the local player has a non-empty own emote that isn't a
 * traversal emote. On activation the yaw/pitch are seeded from the
 * player's facing; on deactivation they are written back onto the player.
 * Mouse deltas passed to look() steer the yaw/pitch in between.
 */
public final class FreeLook {

    private FreeLook() {}

    private static boolean active;
    private static float yaw;
    private static float pitch;

    /** Degrees per unit of mouse delta. */
    private static final float SENSITIVITY = 0.15f;

    public static boolean active() { return active; }

    public static float yaw() { return yaw; }

    public static float pitch() { return pitch; }

    /** True when {@code entity} is the player whose camera FreeLook drives. */
    public static boolean owns(Object entity) {
        // Outside free look no entity is owned.
        if (!active) return false;
        return entity == class_310.method_1551().field_1724;
    }

    /** Turns free look on or off to follow the local player's own emote. */
    public static void update(class_310 mc) {
        class_746 p = mc.field_1724;
        String emote = Cosmetics.getOwnEmote();
        // A null player turns free look off. getOwnEmote must not return null, since isEmpty is
        // called on it.
        boolean want = p != null && !emote.isEmpty()
                && !EmoteEngine.isTraversal(emote);
        // Seeding happens only on the off-to-on transition, so later updates don't reset the
        // orbit.
        if (want && !active) {
            // Entry: seed the orbit from the player's current facing
            yaw = p.method_36454();
            pitch = p.method_36455();
            active = true;
        } else if (!want && active) {
            active = false;
            // If the player is gone on exit, the state is simply dropped.
            if (p != null) {
                // Every yaw and pitch setter and field here gets the free-look values, so the
                // player faces where the camera ended.
                p.method_36456(yaw);
                p.method_36457(pitch);
                p.method_5847(yaw);
                p.method_5636(yaw);
                p.field_5982 = yaw;
                p.field_6004 = pitch;
            }
        }
    }

    /** Applies a raw mouse delta to the free-look yaw/pitch. */
    public static void look(double deltaX, double deltaY) {
        // Yaw is left unbounded while pitch is clamped to -90..90. Example: a delta of 100 turns
        // 15 degrees.
        yaw += (float) deltaX * SENSITIVITY;
        pitch = class_3532.method_15363(pitch + (float) deltaY * SENSITIVITY, -90f, 90f);
    }
}

package dev.weldera.aurora.render;

import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Player-space ("pose") transform for points on the player model, rebuilt from the
 * rotations the player renderer applies: body yaw plus the gliding or swimming pitch.
 * Pure math, no model instance.
 *
 * <p>Swing / item draw motion is intentionally <em>not</em> replicated; only body
 * yaw and the gross pitch (gliding / swimming) are applied.
 */
public final class PlayerSpace {

    private PlayerSpace() {}

    /** Neck height above the feet, in blocks. */
    public static final float NECK_Y = 1.501f;

    /**
     * Rebuilt on every call. Code that converts many points should build it once and use the
     * overloads that take a matrix.
     */
    public static Matrix4f matrix(class_742 p, float tickProgress) {
        Matrix4f mat = new Matrix4f();

        float bodyYaw = class_3532.method_17821(tickProgress, p.field_6220, p.field_6283);
        // 180 - bodyYaw: body yaw 0 gives a 180° turn, and 180 gives none.
        mat.rotate(class_7833.field_40716.rotationDegrees(180f - bodyYaw));

        float swell = p.method_6024(tickProgress);
        if (p.method_6128()) {
            // Glide: pitch eases toward the look over the first ticks of flight, then banks.
            float flightTicks = p.method_6003() + tickProgress;
            // flightTicks²/100 held to 0..1: 5 ticks gives 0.25, and 10 or more gives the full
            // pitch.
            float t = class_3532.method_15363(flightTicks * flightTicks / 100.0f, 0.0f, 1.0f);
            // Full pitch is -90 minus the look pitch: a level look gives -90°.
            mat.rotate(class_7833.field_40714.rotationDegrees(t * (-90.0f - p.method_5695(tickProgress))));
            mat.rotate(class_7833.field_40716.rotation(bankAngle(p, tickProgress)));
        } else if (swell > 0.0f) {
            // Scaled by swell from 0 toward the target, so swell 0.5 gives half the target.
            float target = p.method_5799() ? -90.0f - p.method_5695(tickProgress) : -90.0f;
            mat.rotate(class_7833.field_40714.rotationDegrees(class_3532.method_16439(swell, 0.0f, target)));
        }

        // Model frame: x and y flipped, origin at neck height.
        mat.scale(-1.0f, -1.0f, 1.0f);
        // Applied after the flip, so model origin (0,0,0) sits NECK_Y above the feet before the
        // rotations.
        mat.translate(0.0f, -NECK_Y, 0.0f);
        return mat;
    }

    /** Converts a model-unit (1/16 block) position into world space through {@link #matrix}. */
    public static class_243 fromModel(class_742 p, float tickProgress, float x, float y, float z) {
        // Model units are pixels: x = 8 is half a block.
        Vector3f v = matrix(p, tickProgress).transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
        return p.method_30950(tickProgress).method_1031(v.x, v.y, v.z);
    }

    /** Converts a feet-relative local position (blocks) into world space. */
    public static class_243 fromLocal(class_742 p, float tickProgress, float x, float y, float z) {
        // (-x, NECK_Y - y, z) cancels the neck offset and the flip, so the net effect is the body
        // rotations applied to (x, y, z) about the feet.
        Vector3f v = matrix(p, tickProgress).transformPosition(new Vector3f(-x, NECK_Y - y, z));
        return p.method_30950(tickProgress).method_1031(v.x, v.y, v.z);
    }

    /** Same as {@link #fromLocal} with a precomputed {@code matrix} and {@code feetPos}. */
    public static class_243 fromLocal(Matrix4f mat, class_243 feetPos, float x, float y, float z) {
        Vector3f v = mat.transformPosition(new Vector3f(-x, NECK_Y - y, z));
        return feetPos.method_1031(v.x, v.y, v.z);
    }

    /**
     * Converts a feet-relative body position, honouring the sneak lean.
     *
     * <p>Not sneaking → plain {@link #fromLocal}. Sneaking → rotate about the neck by
     * {@link #SNEAK_PITCH} and shift by {@link #SNEAK_DROP}.
     */
    public static class_243 fromBody(Matrix4f mat, class_243 feetPos, boolean sneaking,
                                     float x, float y, float z) {
        if (!sneaking) return fromLocal(mat, feetPos, x, y, z);

        // Pitches (relY, z) about the neck, then drops by SNEAK_DROP. A point 1 below the neck at
        // z = 0 ends at localY ≈ 0.423 and localZ ≈ 0.479.
        float relY = y - NECK_Y;
        float c = (float) Math.cos(SNEAK_PITCH);
        float s = (float) Math.sin(SNEAK_PITCH);
        float localY = NECK_Y - SNEAK_DROP + (relY * c + z * s);
        float localZ = -relY * s + z * c;
        return fromLocal(mat, feetPos, x, localY, localZ);
    }

    /**
     * {@link #fromBody} plus an emote pose: the torso bend about the hip, sink, body
     * offset and knee bend are applied first, then the body pitch/roll/yaw about the
     * neck, and finally the sneak transform.
     */
    public static class_243 fromBody(Matrix4f mat, class_243 feetPos, boolean sneaking, float[] emote,
                                     float x, float y, float z) {
        if (emote != null) {
            // A NaN slot means "not set" and is skipped. Slots up to 31 are read, so a non-null
            // array needs at least 32 entries.
            float tx = emote[18], tpitch = emote[19], tpr = emote[20];
            // Torso bend: points above the hip rotate about it.
            if (!Float.isNaN(tx) && tx != 0f && y > HIP_Y) {
                float c = (float) Math.cos(tx), s = (float) Math.sin(tx);
                float relY = y - HIP_Y;
                float newY = HIP_Y + c * relY + s * z;
                z = -s * relY + c * z;
                y = newY;
            }
            if (!Float.isNaN(tpitch))
                y -= tpitch / 16f;
            if (!Float.isNaN(emote[29]))
                x += emote[29] / 16f;
            if (!Float.isNaN(emote[31]))
                z += emote[31] / 16f;
            // Lever of 12/16 block: tpr = π/2 lowers the point by 0.75 and moves it 0.75 forward.
            if (!Float.isNaN(tpr) && tpr != 0f) {
                y -= 12f / 16f * (1f - (float) Math.cos(tpr));
                z += 12f / 16f * (float) Math.sin(tpr);
            }

            // Rotated about the neck in the order pitch, roll, yaw. Each rotation keeps the new
            // value in a temporary so both lines read the old pair.
            float tp = emote[3], ty = emote[4], tr = emote[5];
            float rlY = y - NECK_Y;
            if (!Float.isNaN(tp) && tp != 0f) {
                float c = (float) Math.cos(tp), s = (float) Math.sin(tp);
                float n = c * rlY + s * z;
                z = -s * rlY + c * z;
                rlY = n;
            }
            if (!Float.isNaN(tr) && tr != 0f) {
                float c = (float) Math.cos(tr), s = (float) Math.sin(tr);
                float n = c * x - s * rlY;
                rlY = s * x + c * rlY;
                x = n;
            }
            if (!Float.isNaN(ty) && ty != 0f) {
                float c = (float) Math.cos(ty), s = (float) Math.sin(ty);
                float n = c * x + s * z;
                z = -s * x + c * z;
                x = n;
            }
            // Back to a feet-relative height before the sneak transform.
            y = NECK_Y + rlY;
        }
        return fromBody(mat, feetPos, sneaking, x, y, z);
    }

    /**
     * Same, but for the <em>head</em>: head-relative points under a supplied head
     * yaw/pitch (degrees). With an emote, its head slots override the angles, and the
     * torso bend, body pitch, sink, head offset and knee bend move the neck pivot.
     */
    public static class_243 fromHead(Matrix4f mat, class_243 feetPos, boolean sneaking, float[] emote,
                                     float yaw, float pitch, float x, float y, float z) {
        // Neck-pivot shifts, applied by the private overload before yaw and pitch.
        float dy = 0f, dz = 0f;
        if (emote != null) {
            // Slots hold radians and the angles here are degrees. A set slot replaces the supplied
            // angle rather than adding to it.
            float slotPitch = emote[0], slotYaw = emote[1];
            if (!Float.isNaN(slotPitch))
                pitch = (float) Math.toDegrees(slotPitch);
            if (!Float.isNaN(slotYaw))
                yaw = (float) Math.toDegrees(slotYaw);

            // Torso bend pitches the head with it and swings the neck about the hip.
            float tpitch = emote[18];
            if (!Float.isNaN(tpitch) && tpitch != 0f) {
                pitch += (float) Math.toDegrees(tpitch);
                float c = (float) Math.cos(tpitch), s = (float) Math.sin(tpitch);
                // Lever of 12/16 block: tpitch = π/2 gives dy = 0.75 and dz = -0.75.
                dy += 12f / 16f * (1f - c);
                dz += -12f / 16f * s;
            }
            // Body pitch does the same; body yaw turns the head.
            float hp = emote[3], hy = emote[4];
            if (!Float.isNaN(hp) && hp != 0f) {
                pitch += (float) Math.toDegrees(hp);
                float c = (float) Math.cos(hp), s = (float) Math.sin(hp);
                dy += 12f / 16f * (1f - c);
                dz += -12f / 16f * s;
            }
            if (!Float.isNaN(hy) && hy != 0f)
                yaw += (float) Math.toDegrees(hy);
            float sink = emote[19];
            if (!Float.isNaN(sink)) dy += sink / 16f;
            // Head offset (slots 26-28): y/z shift the pivot, x is added to the point.
            float hx = emote[26], hoy = emote[27], hoz = emote[28];
            if (!Float.isNaN(hoy)) dy += hoy / 16f;
            if (!Float.isNaN(hoz)) dz += hoz / 16f;
            if (!Float.isNaN(hx)) x += hx / 16f;
            float pitchX = emote[20];
            if (!Float.isNaN(pitchX) && pitchX != 0f) {
                dy += 12f / 16f * (1f - (float) Math.cos(pitchX));
                dz += 12f / 16f * (float) Math.sin(pitchX);
            }
        }
        return fromHead(mat, feetPos, sneaking, yaw, pitch, dy, dz, x, y, z);
    }

    public static class_243 fromHead(Matrix4f mat, class_243 feetPos, boolean sneaking,
                                     float yaw, float pitch, float x, float y, float z) {
        return fromHead(mat, feetPos, sneaking, yaw, pitch, 0f, 0f, x, y, z);
    }

    /** Vertical torso offset while sneaking. */
    private static final float SNEAK_DROP = 0.2f;
    /** Sneak torso pitch (~28.6°). */
    private static final float SNEAK_PITCH = 0.5f;
    /** Hip height above the feet, pivot of the emote torso bend. */
    private static final float HIP_Y = 0.75100005f;
    /** Neck pivot offset while sneaking. */
    private static final float SNEAK_HEAD_DROP = 0.2625f;
    /** Head pitch while gliding. */
    private static final float GLIDE_HEAD_PITCH = -45.0f;

    /** Head transform: sneak and emote offsets shift the neck pivot, then yaw and pitch rotate the head. */
    private static class_243 fromHead(Matrix4f mat, class_243 feetPos, boolean sneaking,
                                      float yaw, float pitch, float dy, float dz,
                                      float x, float y, float z) {
        // A copy, so the caller's matrix is left unchanged.
        Matrix4f head = new Matrix4f(mat);
        // The frame's y is flipped, so a positive shift lowers the pivot.
        if (sneaking) head.translate(0f, SNEAK_HEAD_DROP, 0f);
        if (dy != 0f || dz != 0f) head.translate(0f, dy, dz);
        // Roll fixed at 0; yaw and pitch are converted from degrees here.
        head.rotateZYX(0f, (float) Math.toRadians(yaw), (float) Math.toRadians(pitch));
        // (-x, -y, z) cancels the frame's flip, so head points use y up from the neck pivot.
        Vector3f v = head.transformPosition(new Vector3f(-x, -y, z));
        return feetPos.method_1031(v.x, v.y, v.z);
    }

    /** Head pitch as rendered: fixed while gliding, eased toward that value by the swim amount. */
    public static float headPitch(class_742 p, float tickProgress) {
        if (p.method_6128())
            return GLIDE_HEAD_PITCH;
        float lean = p.method_6024(tickProgress);
        if (lean <= 0.0f)
            return p.method_5695(tickProgress);
        // Blended in radians, then converted back to degrees.
        return (float) Math.toDegrees(class_3532.method_61345(lean,
                (float) Math.toRadians(p.method_5695(tickProgress)),
                (float) Math.toRadians(GLIDE_HEAD_PITCH)));
    }

    /** Head yaw relative to the (already body-yaw-transformed) frame, degrees. */
    public static float headYaw(class_742 p, float tickProgress) {
        // Not wrapped, so the result can fall outside ±180°.
        return class_3532.method_17821(tickProgress, p.field_6259, p.field_6241)
                - class_3532.method_17821(tickProgress, p.field_6220, p.field_6283);
    }

    /** Elytra bank: horizontal angle between velocity and look, signed by the cross product. */
    private static float bankAngle(class_742 p, float tickProgress) {
        class_243 look = p.method_5828(tickProgress);
        class_243 velocity = p.method_18798();
        // Gives no bank for a near-zero velocity or look, before either one is normalised.
        if (velocity.method_37268() <= 1.0e-5 || look.method_37268() <= 1.0e-5) {
            return 0.0f;
        }
        double dot = velocity.method_61890().method_1029().method_1026(look.method_61890().method_1029());
        // The sign of the horizontal cross product tells on which side of the look the velocity
        // lies.
        double signed = velocity.field_1352 * look.field_1350 - velocity.field_1350 * look.field_1352;
        // min(1.0) keeps acos in its domain despite rounding. Because abs folds the dot, the
        // magnitude stays in 0..π/2, and a velocity at right angles to the look gives ±π/2.
        return (float) (Math.signum(signed) * Math.acos(Math.min(1.0, Math.abs(dot))));
    }
}

/*
 * Draws the star layer, the nebula band and shooting stars into the world render matrix on a
 * sphere around the camera, reading every setting from AmbienceModule on each frame. onWorldRender
 * is the only entry point. It returns early when the module is off or nothing would show, and
 * fills the shared star arrays through build the first time something draws. It then writes all
 * three layers into one immediate vertex consumer and flushes it once at the end. nebula calls
 * point once per vertex, and shootingStars calls spawn. Star directions are fixed by a constant
 * seed, while the meteor slots are static state that carries over from frame to frame.
 */
package dev.weldera.aurora.render;

import dev.weldera.aurora.module.modules.AmbienceModule;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a custom star field, an optional nebula band and shooting stars as
 * camera-facing quads on a sphere around the viewer.
 */
public final class StarField {
    private StarField() {
    }

    /**
     * Built with 1 << 16 = 65536 and wrapped by a new immediate provider on every frame, so each
     * frame reuses this same allocation.
     */
    private static final class_9799 BUFFER = new class_9799(1 << 16);
    /**
     * Upper bound on stars; starCount is clamped to it so the loop index stays inside the arrays
     * build creates.
     */
    private static final int MAX_STARS = 3000;
    /**
     * A fixed seed makes build lay out the same sky on every run.
     */
    private static final long SEED = 71834708955713L;

    /**
     * Per-star data indexed together: unit direction, size factor, twinkle phase in radians and
     * tint in 0..1. The arrays stay null until build runs, and build uses dirX as its
     * already-built flag.
     */
    private static float[] dirX, dirY, dirZ;
    private static float[] scale, phase, tint;

    /**
     * Directions use rejection sampling. Points in the -1..1 cube that fall outside the unit ball
     * or too near the origin are redrawn, then normalised, which spreads stars evenly instead of
     * bunching them toward the cube corners.
     */
    private static void build() {
        if (dirX != null) {
            return;
        }
        dirX = new float[MAX_STARS];
        dirY = new float[MAX_STARS];
        dirZ = new float[MAX_STARS];
        scale = new float[MAX_STARS];
        phase = new float[MAX_STARS];
        tint = new float[MAX_STARS];
        Random r = new Random(SEED);
        for (int i = 0; i < MAX_STARS; i++) {
            float x, y, z, len2;
            do {
                x = r.nextFloat() * 2f - 1f;
                y = r.nextFloat() * 2f - 1f;
                z = r.nextFloat() * 2f - 1f;
                len2 = x * x + y * y + z * z;
            } while (len2 > 1f || len2 < 1e-4f);
            float len = (float) Math.sqrt(len2);
            dirX[i] = x / len;
            dirY[i] = y / len;
            dirZ[i] = z / len;
            // Cubing f keeps most stars small and faint: f = 0.5 gives 0.35 + 0.65 * 0.125 ≈ 0.43,
            // and only f near 1 approaches 1.0.
            float f = r.nextFloat();
            scale[i] = 0.35f + 0.65f * f * f * f; // mostly dim, a few bright
            phase[i] = r.nextFloat() * (float) (Math.PI * 2);
            tint[i] = r.nextFloat(); // 0 cool .. 1 warm
        }
    }

    /**
     * The step order matters. The early exits run before build, so the arrays are only allocated
     * once something will draw, and all three layers write into the same consumer before the
     * single flush at the end.
     */
    public static void onWorldRender(WorldRenderContext ctx) {
        AmbienceModule m = AmbienceModule.get();
        // Skip when the module is missing or disabled, or when all three layers are turned off.
        if (m == null || !m.isEnabled() || (!m.stars() && !m.nebula() && !m.shootingStars())) {
            return;
        }

        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1773 == null) {
            return;
        }
        float tickDelta = mc.method_61966().method_60637(false);
        // One minus a world value taken at this tick delta; stars, nebula and meteors are all
        // dimmed by it.
        float weatherVisibility = 1f - world.method_8430(tickDelta);
        // Example: with a star brightness of 1.0 and visibility 0.5 at deep night, the result is
        // 0.5. In daytime with starsInDay off, nightFactor returns 0 and the stars vanish.
        float brightness = m.starBrightness() * weatherVisibility * (m.starsInDay() ? 1f : nightFactor(world));
        // Only the stars depend on brightness, so the nebula or shooting stars still draw when it
        // is near zero.
        if (brightness <= 0.01f && !m.nebula() && !m.shootingStars()) {
            return;
        }
        build();

        class_4184 cam = mc.field_1773.method_19418();
        Quaternionf rot = cam.method_23767();
        // Camera right and up axes in world orientation; spark offsets the quad corners along them
        // so each quad faces the viewer.
        Vector3f right = rot.transform(new Vector3f(1, 0, 0));
        Vector3f up = rot.transform(new Vector3f(0, 1, 0));

        // sphere radius: half the far distance, clamped to 32..75
        float fog = mc.field_1773.method_32796();
        // Example: a far distance of 200 gives 100, which is capped to 75; a far distance of 40
        // gives 20, which is raised to 32.
        float dist = Math.min(75f, Math.max(32f, fog * 0.5f));

        // rotate the field around the X axis by time of day
        float tilt = (float) (Math.floorMod(world.method_8532(), 24000L) / 24000D * Math.PI * 2D);
        float sinT = (float) Math.sin(tilt), cosT = (float) Math.cos(tilt);

        int count = Math.min(MAX_STARS, m.starCount());
        // The half-size grows with the radius so stars keep the same apparent size. At size 1 and
        // radius 75 it is 75 * 0.0016 = 0.12.
        float quadHalf = m.starSize() * dist * 0.0016f;
        float sparkleDepth = (float) m.starTwinkle() / 100f;
        float sparkleRate = (float) m.starTwinkleSpeed() / 100f;
        // Twinkle clock in seconds, wrapped every hour and scaled by 3 times the speed fraction;
        // the wrap keeps the float small enough to stay precise.
        float t = (System.currentTimeMillis() % 3_600_000L) / 1000f * 3f * sparkleRate;
        int baseRgb = m.starRgb();
        // Unpack the 0xRRGGBB base colour into its channels.
        int bR = (baseRgb >> 16) & 0xFF, bG = (baseRgb >> 8) & 0xFF, bB = baseRgb & 0xFF;

        // Every vertex of all three layers on this frame goes into this one consumer.
        class_4597.class_4598 vcp = class_4597.method_22991(BUFFER);
        class_4588 vc = vcp.method_73477(class_12249.method_76005());
        Matrix4f mat = ctx.matrices().method_23760().method_23761();

        if (m.stars()) {
            // The brightness test in the loop condition drops all stars when they are too faint,
            // without affecting the other layers.
            for (int i = 0; i < count && brightness > 0.01f; i++) {
                float x = dirX[i];
                // Rotation about X by the time-of-day angle; x is unchanged.
                float y = dirY[i] * cosT - dirZ[i] * sinT;
                float z = dirY[i] * sinT + dirZ[i] * cosT;
                if (y < -0.05f) // keep above horizon
                {
                    continue;
                }

                // The twinkle factor ranges from 1 - depth up to 1. Depth 100% gives 0..1, and
                // depth 40% gives 0.6..1.
                float a = 1f - sparkleDepth * 0.5f * (1f - (float) Math.sin(t + phase[i]));
                int alpha = Math.round(255f * brightness * scale[i] * Math.max(0f, a));
                // Stars whose alpha rounds to 0 or 1 emit no vertices.
                if (alpha > 1) {
                    float tw = tint[i] - 0.5f;
                    // Tint moves red up and blue down by at most 20 each. Tint 1 gives +20 red and
                    // -20 blue, tint 0 the reverse, and clamp keeps each channel in 0..255.
                    int cr = clamp(bR + Math.round(tw * 40f));
                    int cb = clamp(bB - Math.round(tw * 40f));
                    int cg = clamp(bG);
                    spark(vc, mat, x * dist, y * dist, z * dist, right, up, quadHalf * scale[i],
                            cr, cg, cb, alpha);
                }
            }
        }

        if (m.nebula()) {
            nebula(vc, mat, m, dist, sinT, cosT, weatherVisibility);
        }
        if (m.shootingStars()) {
            shootingStars(vc, mat, m, dist, right, up, weatherVisibility);
        }
        // Draws everything written this frame; it must stay after the last layer.
        vcp.method_22993();
    }

    /**
     * Mesh resolution: 96 segments around the ring and 5 rows across its width.
     */
    private static final int NEBULA_STEPS = 96;
    private static final int NEBULA_ROWS = 5;

    private static void nebula(class_4588 vc, Matrix4f mat, AmbienceModule m,
            float dist, float sinT, float cosT, float bright) {
        // nebulaWidth is used as the half-width in degrees; rows span from minus to plus this
        // angle.
        float halfWidth = (float) Math.toRadians(m.nebulaWidth());
        // Opacity percentage times weather visibility; unlike the stars, the nebula does not use
        // nightFactor.
        float baseA = (float) m.nebulaOpacity() / 100f * bright;
        int nr = m.nebulaRgb();
        int ne = m.nebulaEdgeRgb();

        // orthonormal basis: P = normal of the band plane, U/V = the plane
        float pitch = (float) Math.toRadians(32.0);
        // P is tilted 32 degrees from vertical, U is the X axis, and V = P x U = (0, sin 32°, -cos
        // 32°) completes the basis.
        float px = 0f, py = (float) Math.cos(pitch), pz = (float) Math.sin(pitch);
        float ux = 1f, uy = 0f, uz = 0f;
        float vx = py * uz - pz * uy, vy = pz * ux - px * uz, vz = px * uy - py * ux;

        // Slow drift for the streak pattern: 0.02 per second of wall time, wrapped hourly.
        float seed = (System.currentTimeMillis() % 3_600_000L) / 1000f * 0.02f;

        // each cell is emitted twice with opposite winding so it shows from
        // both sides
        for (int si = 0; si < NEBULA_STEPS; si++) {
            // Segment angles; the last segment ends at 2 pi, which closes the ring.
            float a0 = (float) (Math.PI * 2 * si / NEBULA_STEPS);
            float a1 = (float) (Math.PI * 2 * (si + 1) / NEBULA_STEPS);
            for (int ro = 0; ro < NEBULA_ROWS; ro++) {
                // Row offsets cover -halfWidth..+halfWidth. For example, row 0 runs from
                // -halfWidth to -0.6 halfWidth.
                float da0 = (ro / (float) NEBULA_ROWS - 0.5f) * 2f * halfWidth;
                float da1 = ((ro + 1) / (float) NEBULA_ROWS - 0.5f) * 2f * halfWidth;
                for (int cloud = 0; cloud < 2; cloud++) {
                    // Two triangles per cell; the second list swaps the two rows, which reverses
                    // the winding.
                    float[][] quad = cloud == 0
                            ? new float[][] { { a0, da0 }, { a1, da0 }, { a1, da1 },
                                    { a0, da0 }, { a1, da1 }, { a0, da1 } }
                            : new float[][] { { a0, da1 }, { a1, da1 }, { a1, da0 },
                                    { a0, da1 }, { a1, da0 }, { a0, da0 } };
                    for (float[] q : quad) {
                        point(vc, mat, q[0], q[1], dist, sinT, cosT,
                                px, py, pz, ux, uy, uz, vx, vy, vz,
                                halfWidth, seed, baseA, nr, ne);
                    }
                }
            }
        }
    }

    /**
     * Emits one nebula vertex. a is the angle around the band and da the offset toward P. The
     * direction is U cos a + V sin a, tilted by da toward P, then rotated about X like the stars,
     * so x needs no rotation.
     */
    private static void point(class_4588 vc, Matrix4f mat, float a, float da,
            float dist, float sinT, float cosT,
            float px, float py, float pz, float ux, float uy, float uz,
            float vx, float vy, float vz, float halfWidth, float seed,
            float baseA, int nr, int ne) {
        float cosDa = (float) Math.cos(da), sinDa = (float) Math.sin(da);
        float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
        float dx = (ux * cosA + vx * sinA) * cosDa + px * sinDa;
        float dy = (uy * cosA + vy * sinA) * cosDa + py * sinDa;
        float dz = (uz * cosA + vz * sinA) * cosDa + pz * sinDa;
        float y = dy * cosT - dz * sinT;
        float z = dy * sinT + dz * cosT;

        // the intensity texture: multi-frequency streaks + a falloff from
        // band center to rim
        float edge = 1f - Math.min(1f, Math.abs(da) / halfWidth);
        // The sum stays within 0.45 ± 0.55, that is -0.10..1.0, and billow clamps the negative
        // part to 0.
        float tex = 0.45f
                + 0.30f * (float) Math.sin(a * 5.0 + seed)
                + 0.15f * (float) Math.sin(a * 13.0 - seed * 1.7 + da * 6.0)
                + 0.10f * (float) Math.sin(a * 29.0 + da * 11.0);
        float billow = Math.max(0f, tex) * edge * edge;
        int alpha = Math.round(255f * Math.min(1f, baseA * billow));
        // The colour blends from the edge colour at the rim to the main colour at the centre.
        int argb = lerpRgb(ne, nr, edge);
        vc.method_22918(mat, dx * dist, y * dist, z * dist)
                .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha);
    }

    /**
     * Shooting stars: random great-circle arcs on the same sky dome with a
     * short fading tail. 6 concurrent max, rate = average starts/minute.
     */
    private static final int MAX_METEORS = 6;
    /**
     * Number of sparks in each meteor's tail.
     */
    private static final int TRAIL = 14;
    /**
     * Per-slot meteor state: start direction, unit tangent of the arc, spawn time in ms where 0
     * marks a free slot, and lifetime in seconds.
     */
    private static final float[] mStartX = new float[MAX_METEORS];
    private static final float[] mStartY = new float[MAX_METEORS];
    private static final float[] mStartZ = new float[MAX_METEORS];
    private static final float[] mDirX = new float[MAX_METEORS];
    private static final float[] mDirY = new float[MAX_METEORS];
    private static final float[] mDirZ = new float[MAX_METEORS];
    private static final long[] mBorn = new long[MAX_METEORS]; // 0 = free
    private static final float[] mLife = new float[MAX_METEORS];
    /**
     * Wall-clock ms before which no new meteor is tried; it starts at 0, so the first call spawns
     * at once.
     */
    private static long nextSpawn;
    private static final Random METEOR_RANDOM = new Random();

    /**
     * Meteors advance on wall-clock time, so their speed does not depend on frame rate. A slot is
     * freed here once its age passes its life.
     */
    private static void shootingStars(class_4588 vc, Matrix4f mat, AmbienceModule m,
            float dist, Vector3f right, Vector3f up, float bright) {
        long now = System.currentTimeMillis();
        // Starts per minute, raised to at least 1.
        double rate = Math.max(1.0, m.shootingRate());
        if (now >= nextSpawn) {
            spawn(now);
            // Example: rate 4 gives 15000 ms, so the next attempt comes 7.5 to 22.5 s later. If
            // every slot is busy, spawn adds nothing and the timer still resets.
            long interval = Math.round(60_000.0 / rate); // ms between spawns
            nextSpawn = now + (interval / 2)              // 0.5x .. 1.5x interval
                    + (long) (METEOR_RANDOM.nextDouble() * interval);
        }

        int rgb = m.shootingRgb(), eR = (rgb >> 16) & 0xFF, eG = (rgb >> 8) & 0xFF, eB = rgb & 0xFF;
        float quadHalf = m.starSize() * dist * 0.0016f;
        float trailAngle = (float) Math.toRadians(1.6); // angular gap between tail sparks
        for (int mi = 0; mi < MAX_METEORS; mi++) {
            if (mBorn[mi] == 0L) {
                continue;
            }
            float age = (now - mBorn[mi]) / 1000f;
            if (age > mLife[mi]) {
                mBorn[mi] = 0L;
                continue;
            }
            float p = age / mLife[mi];
            // The head covers 70 degrees, fast at first: 0.5^0.7 ≈ 0.62, so it is about 43 degrees
            // along halfway through its life.
            float head = (float) Math.toRadians(70.0) * (float) Math.pow(p, 0.7);
            // Fades in over the first 10% of life and out over the last 33%. p = 0.05 gives 0.5,
            // and p = 0.9 gives about 0.30.
            float env = Math.min(1f, p / 0.1f) * Math.min(1f, (1f - p) / 0.33f);

            for (int k = 0; k < TRAIL; k++) {
                // Each spark sits 1.6 degrees behind the one before it; the tail stops at the
                // start point instead of going past it.
                float a = head - trailAngle * k;
                if (a < 0f) {
                    break;
                }
                float co = (float) Math.cos(a), si = (float) Math.sin(a);
                // A point on the great circle from start along the tangent. It stays unit length
                // because the tangent is perpendicular to start.
                float x = mStartX[mi] * co + mDirX[mi] * si;
                float y = mStartY[mi] * co + mDirY[mi] * si;
                float z = mStartZ[mi] * co + mDirZ[mi] * si;
                if (y < -0.05f) {
                    continue;
                }
                // Spark k gets weight 1 - k/14, squared for alpha and used linearly for size. Size
                // goes from 1.05 at the head to about 0.31 at the last spark.
                float tr = 1f - k / (float) TRAIL;
                int alpha = Math.round(255f * bright * env * tr * tr);
                if (alpha <= 1) {
                    continue;
                }
                spark(vc, mat, x * dist, y * dist, z * dist, right, up, quadHalf * (0.25f + tr * 0.8f),
                        eR, eG, eB, alpha);
            }
        }
    }

    /**
     * Fills at most one free slot per call; the loop only looks for the first free one. y is drawn
     * as at least 0.1 before normalising, so each start lies above the horizon.
     */
    private static void spawn(long now) {
        for (int i = 0; i < MAX_METEORS; i++) {
            if (mBorn[i] != 0L) {
                continue;
            }
            // random start near the upper sky
            float x, y, z, len2;
            do {
                x = METEOR_RANDOM.nextFloat() * 2f - 1f;
                y = METEOR_RANDOM.nextFloat() * 0.9f + 0.1f;
                z = METEOR_RANDOM.nextFloat() * 2f - 1f;
                len2 = x * x + y * y + z * z;
            } while (len2 > 1f || len2 < 1e-4f);
            float len = (float) Math.sqrt(len2);
            mStartX[i] = x / len;
            mStartY[i] = y / len;
            mStartZ[i] = z / len;
            // great-circle tangent = cross(start, random axis)
            float ax = METEOR_RANDOM.nextFloat() * 2f - 1f;
            float ay = METEOR_RANDOM.nextFloat() * 2f - 1f;
            float az = METEOR_RANDOM.nextFloat() * 2f - 1f;
            float dx = mStartY[i] * az - mStartZ[i] * ay;
            float dy = mStartZ[i] * ax - mStartX[i] * az;
            float dz = mStartX[i] * ay - mStartY[i] * ax;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A random axis almost parallel to start gives no usable tangent; this attempt is then
            // dropped and the slot stays free.
            if (dl < 1e-4f) {
                return;
            }
            mDirX[i] = dx / dl;
            mDirY[i] = dy / dl;
            mDirZ[i] = dz / dl;
            mBorn[i] = now;
            mLife[i] = 0.7f + METEOR_RANDOM.nextFloat() * 0.9f; // 0.7..1.6s
            return;
        }
    }

    /**
     * Channel-wise linear blend of two 0xRRGGBB colours: t = 0 gives from, t = 1 gives to.
     */
    private static int lerpRgb(int from, int to, float t) {
        int fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
        return (Math.round(fr + (tr - fr) * t) << 16)
                | (Math.round(fg + (tg - fg) * t) << 8)
                | Math.round(fb + (tb - fb) * t);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Writes a quad of half-size h centred on (x, y, z) in the camera's right/up plane as two
     * triangles. It then writes the same two triangles with reversed winding, so the quad shows
     * from both sides.
     */
    private static void spark(class_4588 vc, Matrix4f mat, float x, float y, float z,
            Vector3f right, Vector3f up, float h, int r, int g, int b, int a) {
        float ax = x - right.x * h - up.x * h, ay = y - right.y * h - up.y * h, az = z - right.z * h - up.z * h;
        float bx = x - right.x * h + up.x * h, by = y - right.y * h + up.y * h, bz = z - right.z * h + up.z * h;
        float cx = x + right.x * h + up.x * h, cy = y + right.y * h + up.y * h, cz = z + right.z * h + up.z * h;
        float dx = x + right.x * h - up.x * h, dy = y + right.y * h - up.y * h, dz = z + right.z * h - up.z * h;
        vc.method_22918(mat, ax, ay, az).method_1336(r, g, b, a);
        vc.method_22918(mat, bx, by, bz).method_1336(r, g, b, a);
        vc.method_22918(mat, cx, cy, cz).method_1336(r, g, b, a);
        vc.method_22918(mat, ax, ay, az).method_1336(r, g, b, a);
        vc.method_22918(mat, cx, cy, cz).method_1336(r, g, b, a);
        vc.method_22918(mat, dx, dy, dz).method_1336(r, g, b, a);
        vc.method_22918(mat, cx, cy, cz).method_1336(r, g, b, a);
        vc.method_22918(mat, bx, by, bz).method_1336(r, g, b, a);
        vc.method_22918(mat, ax, ay, az).method_1336(r, g, b, a);
        vc.method_22918(mat, dx, dy, dz).method_1336(r, g, b, a);
        vc.method_22918(mat, cx, cy, cz).method_1336(r, g, b, a);
        vc.method_22918(mat, ax, ay, az).method_1336(r, g, b, a);
    }

    /** Night strength from the time of day: 0 by day, ramping up after dusk and down before dawn. */
    private static float nightFactor(class_638 world) {
        // Example: 13250 is halfway up the dusk ramp and gives 0.5, 22750 gives 0.5 on the dawn
        // ramp, and 18000 gives 1.
        long t = Math.floorMod(world.method_8532(), 24000L);
        if (t < 12500L || t > 23500L) {
            return 0f;
        }
        if (t < 14000L) {
            return (t - 12500L) / 1500f;
        }
        if (t > 22000L) {
            return 1f - (t - 22000L) / 1500f;
        }
        return 1f;
    }
}

package dev.weldera.aurora.render;

import dev.weldera.aurora.ambience.AmbienceDimensions;
import dev.weldera.aurora.module.modules.AmbienceModule;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

/**
 * Aurora borealis — bands of ribbons on a spherical shell around the camera.
 *
 * Each band is spread evenly in azimuth and built from several overlapping
 * sheets. A ribbon is a strip of quads whose foot sits at the configured
 * elevation and whose top rises by a wandering height.
 *
 * Colour mixes between the lower and tip colours along the ribbon; brightness
 * is a sin envelope along its length, modulated by a high-frequency "ray"
 * component and a slow pulse.
 */
public final class AuroraSky {

    private AuroraSky() {}

    /**
     * One buffer is shared by every frame. Each ribbon column emits 24 vertices, so one sheet is
     * 64 × 24 = 1536 vertices.
     */
    private static final class_9799 BUFFER = new class_9799(65_536);
    private static final int COLUMNS = 64;
    private static final int SHEETS = 3;

    /**
     * Elevations are radians above the horizon. The foot is kept within [2°, 45°] and the top
     * never exceeds 72°.
     */
    private static final float LOWEST  = (float) Math.toRadians(2.0);
    private static final float HIGHEST = (float) Math.toRadians(72.0);
    private static final float HIGHEST_BASE = (float) Math.toRadians(45.0);
    private static final float WAIST = 0.32F;

    public static void onWorldRender(WorldRenderContext ctx) {
        AmbienceModule m = AmbienceModule.get();
        if (m == null || !m.isEnabled() || !m.aurora()) return;

        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1773 == null) return;

        if (!AmbienceDimensions.isOverworldLike(world)) return;

        // nightFactor ramps 0..1 at dusk and dawn. With night-only off, the aurora shows all day.
        float night = m.auroraNightOnly() ? nightFactor(world) : 1.0f;
        if (night <= 0.01f) return;
        // Dim under rain.
        night *= 1.0f - world.method_8430(mc.method_61966().method_60637(false));
        // Checked again because rain can dim an already visible aurora below the cutoff.
        if (night <= 0.01f) return;

        class_4184 camera = mc.field_1773.method_19418();
        camera.method_71156();

        float far = mc.field_1773.method_32796();
        // The dome radius is half the far-plane distance, clamped to 32..80. For example, far 256
        // gives 80 and far 48 gives 32.
        float aurorR = Math.min(80.0f, Math.max(32.0f, far * 0.5f));

        float speed = (float) (m.auroraSpeed() / 100f);
        // Millis wrap every hour so the float keeps precision. At speed 100, time advances 0.05
        // per second, reaching at most 180.
        float time = (System.currentTimeMillis() % 3_600_000L) / 1000f * 0.05f * speed;

        int bands = m.auroraBands();
        float baseAlt = (float) Math.toRadians(m.auroraAltitude());
        float altH    = (float) Math.toRadians(m.auroraHeight());
        float spread  = (float) Math.toRadians(m.auroraSpread());
        float opacity = (float) (m.auroraOpacity() / 100f) * night;
        int rgbLower  = m.auroraRgb();
        int rgbUpper  = m.auroraTipRgb();

        class_4597.class_4598 immediate = class_4597.method_22991(BUFFER);
        class_4588 vc = immediate.method_73477(class_12249.method_76005());
        Matrix4f pose = ctx.matrices().method_23760().method_23761();

        // Each sheet gets opacity × 0.5 / 3 × 1.6 ≈ 0.267 × opacity. Three overlapping sheets add
        // up to about 0.8 × opacity.
        float perSheetOpacity = (opacity * 0.5f) / SHEETS * 1.6f;
        // With zero bands nothing is drawn, and the band / bands division in ribbonSpherical is
        // never reached.
        for (int b = 0; b < bands; b++) {
            for (int s = 0; s < SHEETS; s++) {
                ribbonSpherical(vc, pose, b, bands, s, aurorR, baseAlt, altH, spread,
                        time, perSheetOpacity, rgbLower, rgbUpper);
            }
        }

        // All ribbons are flushed in a single draw after every band and sheet has been emitted.
        immediate.method_22993();
    }

    /**
     * One ribbon laid out on the dome. Every vertex lies on a sphere of
     * radius R; the foot wanders around the base elevation and the top rises
     * above it, capped so the ribbon stays below {@link #HIGHEST}.
     */
    private static void ribbonSpherical(class_4588 vc, Matrix4f pose,
                                        int band, int bands, int sheet,
                                        float R,
                                        float baseAlt, float altH, float spread,
                                        float time, float opacity,
                                        int rgbLower, int rgbUpper) {
        // Bands are spaced evenly around 2π. Each sheet is offset 0.02 rad and its phase shifted,
        // so sheets don't coincide.
        float azCenter = (float) (Math.PI * 2 * band / bands) + time * 0.03f + sheet * 0.02f;
        float phase    = time + band * 2.1f + sheet * 0.9f;

        // band % 3 scales the height by 0.80, 0.96 or 1.12 × altH. Each further sheet is 7%
        // taller.
        float bandH    = altH * (0.80f + 0.16f * (band % 3)) * (1f + sheet * 0.07f);

        float prevX = 0f, prevY = 0f, prevZ = 0f;
        float prevTopX = 0f, prevTopY = 0f, prevTopZ = 0f;
        float prevA = 0f, prevCt = 0f;

        // COLUMNS + 1 samples give COLUMNS quads. The first sample only seeds the prev values.
        for (int i = 0; i <= COLUMNS; i++) {
            float ct = i / (float) COLUMNS;

            float az = azCenter + (ct - 0.5f) * spread;
            // Azimuth wanders with a slow sine plus a small faster shiver so
            // the band isn't a perfect arc.
            float wander = (float) Math.sin(ct * 7.0 + phase) * 0.06f
                    + (float) Math.sin(ct * 17.0 + phase * 1.7) * 0.025f;
            // Base altitude wanders too, so the foot of the band doesn't form a
            // flat line.
            float baseElev = baseAlt + (float) Math.sin(ct * 5.0 + phase * 0.8) * 0.04f;
            baseElev = Math.max(LOWEST, Math.min(baseElev, HIGHEST_BASE));
            // The base is at most 45°, so topRoom is at least 27°. topElev = base + 0.55..1.0 ×
            // bandEff therefore never passes 72°.
            float topRoom  = Math.max(LOWEST, HIGHEST - baseElev);
            float bandEff  = Math.min(bandH, topRoom);
            float topElev  = baseElev + bandEff * (0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(ct * 11.0 + phase * 1.3)));

            float bx = dirX(az + wander, baseElev) * R, by = dirY(baseElev) * R, bz = dirZ(az + wander, baseElev) * R;
            // The top swings further with the wander, so the curtain leans.
            float tx = dirX(az + wander * 1.6f, topElev) * R;
            float ty = dirY(topElev) * R;
            float tz = dirZ(az + wander * 1.6f, topElev) * R;

            float rays = 0.5f + 0.5f * (float) Math.sin(ct * 90.0 + phase * 2.1);
            // Squaring sharpens the ray peaks before they are remapped into [0.45, 1].
            rays = 0.45f + 0.55f * rays * rays;
            // The pulse stays in [0.44, 1], so no column goes fully dark from it.
            float pulse = 0.72f + 0.28f * (float) Math.sin(ct * 4.0 - phase * 2.5);
            // The envelope is 0 at both ends and 1 at the centre, so each ribbon fades out rather
            // than ending abruptly.
            float env = (float) Math.sin(Math.PI * ct);
            float a = env * opacity * rays * pulse;
            // ct2 is in [0, 1]. quad() scales it by 0.45, so the body never goes more than 45%
            // toward the tip colour.
            float ct2 = 0.5f + 0.5f * (float) Math.sin(ct * 6.0 + phase * 0.6);

            if (i > 0) {
                quad(vc, pose,
                        prevX, prevY, prevZ,
                        prevTopX, prevTopY, prevTopZ, prevA, prevCt,
                        bx, by, bz,
                        tx, ty, tz, a, ct2,
                        rgbLower, rgbUpper);
            }
            prevX = bx; prevY = by; prevZ = bz;
            prevTopX = tx; prevTopY = ty; prevTopZ = tz;
            prevA = a; prevCt = ct2;
        }
    }

    /**
     * These form a unit direction, with azimuth in the XZ plane and y up. Multiplied by R, they
     * give a point on the dome.
     */
    private static float dirX(float az, float alt) { return (float) (Math.cos(alt) * Math.cos(az)); }
    private static float dirY(float alt) { return (float) (Math.sin(alt)); }
    private static float dirZ(float az, float alt) { return (float) (Math.cos(alt) * Math.sin(az)); }

    /**
     * Flat variant: a straight horizontal ribbon along a heading, offset
     * sideways into its own lane, with foot and top heights in world units
     * above the camera.
     */
    private static void ribbon(class_4588 vc, Matrix4f pose,
                               int band, int bands, int sheet,
                               float R,
                               float aurorAltitude,
                               float aurorHeight,
                               float aurorSpread,
                               float time, float opacity,
                               int rgbLower, int rgbUpper) {
        float azCenter = (float) (Math.PI * band * 0.61) + time * 0.02f + sheet * 0.035f;
        float phase    = time + band * 2.1f + sheet * 0.9f;

        // Heading and its horizontal perpendicular.
        float forwardX = (float) Math.cos(azCenter);
        float forwardZ = (float) Math.sin(azCenter);
        float rightX   = -forwardZ;
        float rightZ   =  forwardX;

        // Bands alternate sides and move further out as the index increases —
        // each band takes a different lane.
        float side = (band % 2 == 0) ? 1f : -1f;
        float lane = 1f + (band / 2);
        float laneSpread = Math.min(aurorSpread * lane, R * 0.55f);
        float outerOffset = side * laneSpread + (sheet - 1f) * aurorSpread * 0.14f;

        float bandH = aurorHeight * (0.80f + 0.16f * (band % 3)) * (1f + sheet * 0.07f);
        float arcLen = R * 2.6f;

        float prevX = 0f, prevZ = 0f, prevBottom = 0f, prevTop = 0f, prevA = 0f, prevCt = 0f;

        for (int i = 0; i <= COLUMNS; i++) {
            float t = i / (float) COLUMNS;
            float along = (t - 0.5f) * arcLen;

            float wander = (float) Math.sin(along * 0.012 + phase) * (aurorSpread * 0.55f)
                    +      (float) Math.sin(along * 0.031 + phase * 1.7) * (aurorSpread * 0.20f);
            float bx = forwardX * along + rightX * (outerOffset + wander);
            float bz = forwardZ * along + rightZ * (outerOffset + wander);

            // Height of the band varies too: a slow timed swell so it doesn't
            // look mechanically pulsed.
            float topHS = 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(along * 0.020 + phase * 1.3));
            float bottomHS = (float) Math.sin(along * 0.009 + phase * 0.8) * (bandH * 0.14f);
            float bottom = aurorAltitude + bottomHS;
            float top    = bottom + bandH * topHS;

            // Brightness: faint at both ends, bright in the middle, with a high
            // frequency "ray" component along the ribbon.
            float rays = 0.5f + 0.5f * (float) Math.sin(along * 0.09 + phase * 2.1);
            rays = 0.45f + 0.55f * rays * rays;
            float pulse = 0.72f + 0.28f * (float) Math.sin(along * 0.004 - phase * 2.5);
            float env = (float) Math.sin(Math.PI * t);
            float a = env * opacity * rays * pulse;

            // Per-column colour mix.
            float ct = 0.5f + 0.5f * (float) Math.sin(along * 0.006 + phase * 0.6);

            if (i > 0) {
                quad(vc, pose,
                        prevX, prevBottom, prevZ, prevTop, prevA, prevCt,
                        bx, bottom, bz, top, a, ct,
                        rgbLower, rgbUpper);
            }
            prevX = bx; prevZ = bz;
            prevBottom = bottom; prevTop = top; prevA = a; prevCt = ct;
        }
    }

    private static void quad(class_4588 vc, Matrix4f pose,
                             float bx0, float by0, float bz0,
                             float tx0, float ty0, float tz0,
                             float a0, float ct0,
                             float bx1, float by1, float bz1,
                             float tx1, float ty1, float tz1,
                             float a1, float ct1,
                             int rgbLower, int rgbUpper) {
        // Body colour cycles between the two ribbon-palette colours.
        int rgb0 = lerpRgb(rgbLower, rgbUpper, ct0 * 0.45f);
        int rgb1 = lerpRgb(rgbLower, rgbUpper, ct1 * 0.45f);

        // Alpha bytes for the foot are 12% of the body and the tip gets 6%. For example, a0=0.2
        // gives b0=51, foot 6 and tip 3.
        int b0 = Math.round(255 * a0);
        int b1 = Math.round(255 * a1);
        int bBot0 = Math.round(b0 * 0.12f);
        int bBot1 = Math.round(b1 * 0.12f);
        int bTip0 = Math.round(b0 * 0.06f);
        int bTip1 = Math.round(b1 * 0.06f);

        // Split each column at the waist, part way from foot to top: a faint
        // foot wedge below and the bright body fading to the tip above.
        float middleFrac = WAIST;
        // The waist lies 32% of the way from foot to top, along the straight line between them.
        float mx0 = bx0 + (tx0 - bx0) * middleFrac;
        float my0 = by0 + (ty0 - by0) * middleFrac;
        float mz0 = bz0 + (tz0 - bz0) * middleFrac;
        float mx1 = bx1 + (tx1 - bx1) * middleFrac;
        float my1 = by1 + (ty1 - by1) * middleFrac;
        float mz1 = bz1 + (tz1 - bz1) * middleFrac;

        // Lower wedge: faint foot → bright body at the waist.
        band(vc, pose,
                bx0, by0, bz0, bx1, by1, bz1, mx1, my1, mz1, mx0, my0, mz0,
                rgb0, bBot0, rgb1, bBot1, rgb1, b1, rgb0, b0);
        // Upper wedge: body colour fading to the faint tip colour.
        band(vc, pose,
                mx0, my0, mz0, mx1, my1, mz1, tx1, ty1, tz1, tx0, ty0, tz0,
                rgb0, b0, rgb1, b1, rgbUpper, bTip1, rgbUpper, bTip0);
    }

    /**
     * Same two-wedge split as the spherical quad, for a vertical strip where
     * foot and top share x and z.
     */
    private static void quad(class_4588 vc, Matrix4f pose,
                             float x0, float bottom0, float z0, float top0,
                             float a0, float ct0,
                             float x1, float bottom1, float z1, float top1,
                             float a1, float ct1,
                             int rgbLower, int rgbUpper) {
        int rgb0 = lerpRgb(rgbLower, rgbUpper, ct0 * 0.45f);
        int rgb1 = lerpRgb(rgbLower, rgbUpper, ct1 * 0.45f);

        int b0 = Math.round(255 * a0);
        int b1 = Math.round(255 * a1);
        int bBot0 = Math.round(b0 * 0.12f);
        int bBot1 = Math.round(b1 * 0.12f);
        int bTip0 = Math.round(b0 * 0.06f);
        int bTip1 = Math.round(b1 * 0.06f);

        float middleFrac = WAIST;
        float my0 = bottom0 + (top0 - bottom0) * middleFrac;
        float my1 = bottom1 + (top1 - bottom1) * middleFrac;

        band(vc, pose,
                x0, bottom0, z0, x1, bottom1, z1, x1, my1, z1, x0, my0, z0,
                rgb0, bBot0, rgb1, bBot1, rgb1, b1, rgb0, b0);
        band(vc, pose,
                x0, my0, z0, x1, my1, z1, x1, top1, z1, x0, top0, z0,
                rgb0, b0, rgb1, b1, rgbUpper, bTip1, rgbUpper, bTip0);
    }

    private static void band(class_4588 vc, Matrix4f pose,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz,
                             int crA, int caA, int crB, int caB,
                             int crC, int caC, int crD, int caD) {
        // Taken in threes, these are A-B-C and A-C-D, then the same two triangles reversed. Both
        // windings are present, so the strip shows from either side.
        vertex(vc, pose, ax, ay, az, crA, caA);
        vertex(vc, pose, bx, by, bz, crB, caB);
        vertex(vc, pose, cx, cy, cz, crC, caC);
        vertex(vc, pose, ax, ay, az, crA, caA);
        vertex(vc, pose, cx, cy, cz, crC, caC);
        vertex(vc, pose, dx, dy, dz, crD, caD);
        vertex(vc, pose, cx, cy, cz, crC, caC);
        vertex(vc, pose, bx, by, bz, crB, caB);
        vertex(vc, pose, ax, ay, az, crA, caA);
        vertex(vc, pose, dx, dy, dz, crD, caD);
        vertex(vc, pose, cx, cy, cz, crC, caC);
        vertex(vc, pose, ax, ay, az, crA, caA);
    }

    private static void vertex(class_4588 vc, Matrix4f pose,
                               float x, float y, float z, int rgb, int a) {
        // Only the low 24 bits of rgb are used. Alpha comes separately as 0..255.
        vc.method_22918(pose, x, y, z)
                .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a);
    }

    /**
     * t is not clamped, and callers pass 0..0.45. The result carries no alpha byte.
     */
    private static int lerpRgb(int c0, int c1, float t) {
        int r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r = Math.round(r0 + (r1 - r0) * t);
        int g = Math.round(g0 + (g1 - g0) * t);
        int b = Math.round(b0 + (b1 - b0) * t);
        return (r << 16) | (g << 8) | b;
    }

    private static float nightFactor(class_638 world) {
        // floorMod keeps t in 0..23999 even for negative time. It fades in over 12500..14000, is
        // full until 22000, then fades out by 23500. For example, t=13250 gives 0.5.
        long t = Math.floorMod(world.method_8532(), 24000L);
        if (t < 12500 || t > 23500) return 0f;
        if (t < 14000) return (t - 12500) / 1500f;
        if (t > 22000) return 1f - ((t - 22000) / 1500f);
        return 1f;
    }
}

package dev.weldera.aurora.render;

import dev.weldera.aurora.module.modules.ShieldTweaksModule;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

/**
 * Draws a marker around blocking players: a half-cylinder standing at the player's
 * feet, as tall as the player, covering the half in front of their look direction
 * and closed by a flat face across the diameter.
 *
 * <p>Shown for other players always, and for the local player only when not in
 * first person. Per-player colour comes from {@link ShieldTweaksModule#markerArgb}.
 *
 * <p>Drawn with position-colour vertices (no texture, no lightmap, no lighting).
 */
public final class MarkerRenderer {

    private MarkerRenderer() {}

    /**
     * One buffer shared by every call; all players in a frame are batched into it and flushed once
     * at the end.
     */
    private static final class_9799 BUFFER = new class_9799(1024);

    /** Facets of the curved half. */
    private static final int SEGMENTS = 16;

    public static void onWorldRender(WorldRenderContext ctx) {
        if (!ShieldTweaksModule.markerEnabled()) return;

        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null || mc.field_1724 == null || mc.field_1773 == null) return;

        class_4184 camera = mc.field_1773.method_19418();
        class_243 camPos = camera.method_71156();
        float tickProgress = mc.method_61966().method_60637(true);
        class_243 viewerPos = mc.field_1724.method_73189();

        class_4597.class_4598 immediate = class_4597.method_22991(BUFFER);

        // Set only when a quad was emitted, so the batch is flushed only when there is something
        // in it.
        boolean drew = false;
        for (class_742 p : level.method_18456()) {
            if (!p.method_6039()) continue; // blocking players only
            // Skip the local player in first person.
            if (p == mc.field_1724 && mc.field_1690.method_31044().method_31034()) continue;

            int color = ShieldTweaksModule.markerArgb(p, viewerPos);
            // The unsigned shift plus the mask keeps each channel in 0..255 even when the alpha
            // bit is set: 0x80FF2000 gives a=128, r=255, g=32, b=0.
            int a = (color >>> 24) & 0xFF;
            int r = (color >>> 16) & 0xFF;
            int g = (color >>> 8) & 0xFF;
            int b = color & 0xFF;

            class_243 pos = p.method_30950(tickProgress);
            // The marker is wider than the player: a width of 0.6 gives a radius of 0.45.
            float radius = p.method_17681() * 0.75f;
            float height = p.method_17682();

            // Camera-relative position of the player's feet + look yaw.
            float baseY = (float) (pos.field_1351 - camPos.field_1351);
            // Differences are taken in double before the cast to float, so precision holds at
            // large world coordinates.
            float cx = (float) (pos.field_1352 - camPos.field_1352);
            float cz = (float) (pos.field_1350 - camPos.field_1350);
            float yaw = (float) Math.toRadians(p.method_5705(tickProgress));
            // Yaw 0 gives look (0, 1), along +Z; yaw 90° gives look (-1, 0).
            float lookX = -(float) Math.sin(yaw);
            float lookZ = (float) Math.cos(yaw);

            class_4588 vc = immediate.method_73477(class_12249.method_76023());
            Matrix4f m = ctx.matrices().method_23760().method_23761();
            halfCylinder(vc, m, cx, baseY, cz, radius, height, lookX, lookZ, r, g, b, a);
            drew = true;
        }
        // One flush for all players, skipped when nothing was drawn.
        if (drew) immediate.method_22993();
    }

    /**
     * Emits a cylindrical shell over the look direction ± 90° (the half in front of
     * the player) plus the flat face across its diameter, as quads.
     */
    private static void halfCylinder(class_4588 vc, Matrix4f m,
                                     float cx, float baseY, float cz,
                                     float radius, float height,
                                     float lookX, float lookZ,
                                     int r, int g, int b, int a) {
        float top = baseY + height;
        // Horizontal direction perpendicular to the look direction.
        float perpX = -lookZ;
        // Look turned 90° in the horizontal plane, keeping its unit length: look (0, 1) gives perp
        // (-1, 0).
        float perpZ = lookX;

        // Angle measured from the look direction: 0 = directly in front, ±90° = the two side edges.
        for (int i = 0; i < SEGMENTS; i++) {
            // Steps of π/16 from -90° to +90°: i = 0 starts at -90°, i = 8 starts at 0°. Segment
            // i's t1 uses the same expression as segment i+1's t0, so adjacent facets share an
            // edge exactly.
            double t0 = Math.PI * i / SEGMENTS - Math.PI / 2.0;
            double t1 = Math.PI * (i + 1) / SEGMENTS - Math.PI / 2.0;

            float x0 = cx + (float) ((lookX * Math.cos(t0) + perpX * Math.sin(t0)) * radius);
            float z0 = cz + (float) ((lookZ * Math.cos(t0) + perpZ * Math.sin(t0)) * radius);
            float x1 = cx + (float) ((lookX * Math.cos(t1) + perpX * Math.sin(t1)) * radius);
            float z1 = cz + (float) ((lookZ * Math.cos(t1) + perpZ * Math.sin(t1)) * radius);

            // Bottom edge forward, then top edge back, so the four vertices go round the quad
            // instead of crossing it.
            face(vc, m, x0, baseY, z0, x1, baseY, z1, x1, top, z1, x0, top, z0, r, g, b, a);
        }

        // Flat back face: the diameter across the look direction.
        float bx0 = cx - perpX * radius;
        // The ends match the curve at ±90° up to rounding, so this face closes the shell.
        float bz0 = cz - perpZ * radius;
        float bx1 = cx + perpX * radius;
        float bz1 = cz + perpZ * radius;

        face(vc, m, bx0, baseY, bz0, bx1, baseY, bz1, bx1, top, bz1, bx0, top, bz0, r, g, b, a);
    }

    /** One quad, emitted twice with opposite winding so it shows from both sides. */
    private static void face(class_4588 vc, Matrix4f m,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             int r, int g, int b, int a) {
        vc.method_22918(m, x0, y0, z0).method_1336(r, g, b, a);
        vc.method_22918(m, x1, y1, z1).method_1336(r, g, b, a);
        vc.method_22918(m, x2, y2, z2).method_1336(r, g, b, a);
        vc.method_22918(m, x3, y3, z3).method_1336(r, g, b, a);

        // The same four vertices in order 3, 2, 1, 0 give the opposite winding; each call emits
        // two quads.
        vc.method_22918(m, x3, y3, z3).method_1336(r, g, b, a);
        vc.method_22918(m, x2, y2, z2).method_1336(r, g, b, a);
        vc.method_22918(m, x1, y1, z1).method_1336(r, g, b, a);
        vc.method_22918(m, x0, y0, z0).method_1336(r, g, b, a);
    }
}

/*
 * Queues coloured box geometry into a WorldRenderContext's command queue. filled submits all six
 * faces through the depth-writing, back-face-culling layer built here; outline submits twelve
 * segments through class_12249.method_76015. Both use the box coordinates unchanged with the
 * matrix entry the queue passes to the callback, so any shift into view space must already be in
 * the context's matrices or in the box. Colours go from bottomArgb at the box's lowest y to
 * topArgb at its highest. Faces and vertical edges carry both colours, so the colour blends along
 * y. Either call queues nothing when the context has no matrices.
 */
package dev.weldera.aurora.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Low-level coloured-geometry drawing. Boxes render as flat-coloured quads through this
 * class's own fill layer, outlines through the vanilla lines layer; both are submitted
 * to the command queue of a {@link WorldRenderContext} with its current matrices.
 */
public final class BoxRenderer {
    private BoxRenderer() {
    }

    /** Flat-colour fill that writes depth and culls back faces. */
    private static final RenderPipeline FILL_PIPELINE = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56860)
                    .withLocation("aurora/pipeline/hitbox_fill")
                    .withDepthWrite(true)
                    .withCull(true)
                    .build());

    /**
     * The layer filled draws with, built once from FILL_PIPELINE at class load and shared by every
     * call.
     */
    private static final class_1921 FILL_LAYER = class_1921.method_75940(
            "aurora_hitbox_fill",
            class_12247.method_75927(FILL_PIPELINE).method_75937()
                    .method_75930(class_12245.field_63976)
                    .method_75938());

    /**
     * Fills the six faces of {@code box}, {@code bottomArgb} at {@code box}'s bottom and
     * {@code topArgb} at its top, the side faces blending between the two.
     */
    public static void filled(WorldRenderContext ctx, class_238 box, int bottomArgb, int topArgb) {
        class_4587 matrices = ctx.matrices();
        // Without a matrix stack there is nothing to position the geometry with, so no command is
        // queued.
        if (matrices == null) {
            return;
        }
        // The vertices are written later, inside the queued callback, which captures box and both
        // colours; the matrix entry comes from the callback.
        ctx.commandQueue().method_73483(matrices, FILL_LAYER, (entry, consumer) -> {
            Matrix4f m = entry.method_23761();
            // All six directions, so each call emits 24 vertices; face picks the corners for each
            // direction.
            for (class_2350 side : class_2350.values()) {
                face(m, consumer, side, box, bottomArgb, topArgb);
            }
        });
    }

    /**
     * Draws the twelve edges of {@code box}, {@code bottomArgb} along the bottom face and
     * {@code topArgb} along the top, the sides lerping between.
     */
    public static void outline(WorldRenderContext ctx, class_238 box, int bottomArgb, int topArgb,
                               float lineWidth) {
        class_4587 matrices = ctx.matrices();
        if (matrices == null) {
            return;
        }
        // Edges use class_12249.method_76015, the same layer BlockOverlayRenderer uses for
        // outlines when not drawing through walls, rather than a layer built here.
        ctx.commandQueue().method_73483(matrices, class_12249.method_76015(), (entry, consumer) -> {
            double x0 = box.field_1323;
            double y0 = box.field_1322;
            double z0 = box.field_1321;
            double x1 = box.field_1320;
            double y1 = box.field_1325;
            double z1 = box.field_1324;
            // The first four edges walk the bottom loop x0z0, x1z0, x1z1, x0z1 and back in
            // bottomArgb; the next four repeat that loop at y1 in topArgb.
            line(entry, consumer, x0, y0, z0, x1, y0, z0, bottomArgb, bottomArgb, lineWidth);
            line(entry, consumer, x1, y0, z0, x1, y0, z1, bottomArgb, bottomArgb, lineWidth);
            line(entry, consumer, x1, y0, z1, x0, y0, z1, bottomArgb, bottomArgb, lineWidth);
            line(entry, consumer, x0, y0, z1, x0, y0, z0, bottomArgb, bottomArgb, lineWidth);
            line(entry, consumer, x0, y1, z0, x1, y1, z0, topArgb, topArgb, lineWidth);
            line(entry, consumer, x1, y1, z0, x1, y1, z1, topArgb, topArgb, lineWidth);
            line(entry, consumer, x1, y1, z1, x0, y1, z1, topArgb, topArgb, lineWidth);
            line(entry, consumer, x0, y1, z1, x0, y1, z0, topArgb, topArgb, lineWidth);
            // The four vertical edges run from y0 to y1 with bottomArgb at the lower end and
            // topArgb at the upper one, so their colour blends along the height.
            line(entry, consumer, x0, y0, z0, x0, y1, z0, bottomArgb, topArgb, lineWidth);
            line(entry, consumer, x1, y0, z0, x1, y1, z0, bottomArgb, topArgb, lineWidth);
            line(entry, consumer, x1, y0, z1, x1, y1, z1, bottomArgb, topArgb, lineWidth);
            line(entry, consumer, x0, y0, z1, x0, y1, z1, bottomArgb, topArgb, lineWidth);
        });
    }

    private static void line(class_4587.class_4665 entry, class_4588 consumer,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             int argb1, int argb2, float width) {
        // The normal is the edge direction: an edge from (0, 0, 0) to (2, 0, 0) gives (2, 0, 0),
        // normalised to (1, 0, 0).
        Vector3f normal = new Vector3f((float) (x2 - x1), (float) (y2 - y1), (float) (z2 - z1));
        if (normal.lengthSquared() > 0.0F) {
            // Normalising a zero vector gives NaN, so a line collapsed to a point keeps a
            // zero normal.
            normal.normalize();
        }
        // Both ends share the width and normal but each gets its own colour; position and normal
        // both pass through entry, so they are transformed together.
        consumer.method_56824(entry, (float) x1, (float) y1, (float) z1)
                .method_39415(argb1)
                .method_75298(width)
                .method_61959(entry, normal);
        consumer.method_56824(entry, (float) x2, (float) y2, (float) z2)
                .method_39415(argb2)
                .method_75298(width)
                .method_61959(entry, normal);
    }

    /**
     * With culling on in FILL_PIPELINE, the order of a face's four corners decides which side of
     * it is drawn, so changing an order can make that face disappear.
     */
    private static void face(Matrix4f m, class_4588 c, class_2350 side, class_238 box,
                             int bottom, int top) {
        float x0 = (float) box.field_1323;
        float y0 = (float) box.field_1322;
        float z0 = (float) box.field_1321;
        float x1 = (float) box.field_1320;
        float y1 = (float) box.field_1325;
        float z1 = (float) box.field_1324;
        // The first case writes only y0 corners in bottom and the second only y1 corners in top.
        // The other four, the z0, z1, x0 and x1 faces, give each y0 corner bottom and each y1
        // corner top.
        switch (side) {
            case field_11033 -> {
                c.method_22918(m, x0, y0, z0).method_39415(bottom);
                c.method_22918(m, x1, y0, z0).method_39415(bottom);
                c.method_22918(m, x1, y0, z1).method_39415(bottom);
                c.method_22918(m, x0, y0, z1).method_39415(bottom);
            }
            case field_11036 -> {
                c.method_22918(m, x0, y1, z0).method_39415(top);
                c.method_22918(m, x0, y1, z1).method_39415(top);
                c.method_22918(m, x1, y1, z1).method_39415(top);
                c.method_22918(m, x1, y1, z0).method_39415(top);
            }
            // On a side face like this z0 one the two colours blend, reaching the midpoint between
            // them at half the box's height.
            case field_11043 -> {
                c.method_22918(m, x0, y0, z0).method_39415(bottom);
                c.method_22918(m, x0, y1, z0).method_39415(top);
                c.method_22918(m, x1, y1, z0).method_39415(top);
                c.method_22918(m, x1, y0, z0).method_39415(bottom);
            }
            case field_11035 -> {
                c.method_22918(m, x0, y0, z1).method_39415(bottom);
                c.method_22918(m, x1, y0, z1).method_39415(bottom);
                c.method_22918(m, x1, y1, z1).method_39415(top);
                c.method_22918(m, x0, y1, z1).method_39415(top);
            }
            case field_11039 -> {
                c.method_22918(m, x0, y0, z0).method_39415(bottom);
                c.method_22918(m, x0, y0, z1).method_39415(bottom);
                c.method_22918(m, x0, y1, z1).method_39415(top);
                c.method_22918(m, x0, y1, z0).method_39415(top);
            }
            case field_11034 -> {
                c.method_22918(m, x1, y0, z0).method_39415(bottom);
                c.method_22918(m, x1, y1, z0).method_39415(top);
                c.method_22918(m, x1, y1, z1).method_39415(top);
                c.method_22918(m, x1, y0, z1).method_39415(bottom);
            }
        }
    }
}

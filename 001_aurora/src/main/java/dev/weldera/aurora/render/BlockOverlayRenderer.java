/*
 * Draws the fill and the outline of a block's shape relative to the camera. For through-wall
 * drawing it uses the two depth-free layers built here; otherwise it uses layers from class_12249.
 * render reads the position and shape from outline and turns the position into a camera-relative
 * offset. It then fills every box of the shape through box and quad and flushes that layer, and
 * afterwards passes the shape and offset to class_9974.method_62296 for the edges. Each part is
 * optional and takes its colour from the module.
 */
package dev.weldera.aurora.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import dev.weldera.aurora.module.modules.BlockOverlayModule;

import net.minecraft.class_10799;
import net.minecraft.class_12074;
import net.minecraft.class_12245;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9974;

import org.joml.Matrix4f;

/**
 * Draws the highlighted block's fill and outline into the given consumers, drawing each
 * layer straight away. Through-wall highlights use this class's own no-depth layers.
 */
public final class BlockOverlayRenderer {
    private BlockOverlayRenderer() {
    }

    /** Inflation so the overlay never z-fights the block's own surface. */
    private static final float GROW = 0.001F;

    // Layers that skip the depth test, used when the module draws through walls.
    private static final RenderPipeline LINES_THROUGH_WALLS = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56859)
                    .withLocation("aurora/pipeline/block_overlay_lines_through_walls")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .build());
    /**
     * Wraps the depth-free lines pipeline in a named layer; pipeline and layer are built once at
     * class load and reused by every call.
     */
    private static final class_1921 LINES_THROUGH_WALLS_LAYER = class_1921.method_75940(
            "aurora_block_overlay_lines_through_walls",
            class_12247.method_75927(LINES_THROUGH_WALLS)
                    .method_75930(class_12245.field_63976)
                    .method_75931(class_12246.field_63983)
                    .method_75938());

    private static final RenderPipeline FILL_THROUGH_WALLS = class_10799.method_67887(
            RenderPipeline.builder(class_10799.field_56860)
                    .withLocation("aurora/pipeline/block_overlay_fill_through_walls")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .build());
    /**
     * The fill counterpart, built on class_10799.field_56860 instead of field_56859; its layer
     * adds the method_75937 step that the lines layer omits.
     */
    private static final class_1921 FILL_THROUGH_WALLS_LAYER = class_1921.method_75940(
            "aurora_block_overlay_fill_through_walls",
            class_12247.method_75927(FILL_THROUGH_WALLS)
                    .method_75937()
                    .method_75930(class_12245.field_63976)
                    .method_75938());

    /**
     * Draws the configured parts for {@code outline}, offset from the camera position
     * {@code pov}. Each layer is drawn as soon as it has been filled.
     */
    public static void render(class_4597.class_4598 consumers, class_4587 matrices,
                              class_243 pov, class_12074 outline,
                              BlockOverlayModule module) {
        // The code treats the shape's boxes as local to pos, drawing them after a shift by pos
        // minus the camera position.
        class_2338 pos = outline.comp_4932();
        class_265 shape = outline.comp_4935();
        // Example: a block at (10, 64, -3) seen from (10.5, 65.62, -2.5) gives x = -0.5, y =
        // -1.62, z = -0.5.
        double x = pos.method_10263() - pov.field_1352;
        double y = pos.method_10264() - pov.field_1351;
        double z = pos.method_10260() - pov.field_1350;
        boolean through = module.throughWalls();

        if (module.fills()) {
            class_1921 layer = through ? FILL_THROUGH_WALLS_LAYER
                    : class_12249.method_76019();
            class_4588 consumer = consumers.method_73477(layer);
            // One colour for every box of the shape.
            int argb = module.faceArgb();
            // The push and matching pop keep this translate off the caller's stack, since the
            // outline call below applies x, y, z itself and would otherwise get them twice.
            matrices.method_22903();
            matrices.method_22904(x, y, z);
            Matrix4f m = matrices.method_23760().method_23761();
            // Each box grows by GROW on every side, so a full 0..1 cube becomes -0.001..1.001; the
            // corners are cast to float for box and quad.
            shape.method_1089((x0, y0, z0, x1, y1, z1) -> box(m, consumer,
                    (float) x0 - GROW, (float) y0 - GROW, (float) z0 - GROW,
                    (float) x1 + GROW, (float) y1 + GROW, (float) z1 + GROW, argb));
            matrices.method_22909();
            // Draw the layer now, before the next one is requested.
            consumers.method_22994(layer);
        }

        if (module.outlines()) {
            // The outline is skipped or drawn independently of the fill, with the module's outline
            // colour and width.
            class_1921 layer = through ? LINES_THROUGH_WALLS_LAYER : class_12249.method_76015();
            class_4588 consumer = consumers.method_73477(layer);
            class_9974.method_62296(matrices, consumer, shape, x, y, z,
                    module.outlineArgb(), module.lineWidth());
            consumers.method_22994(layer);
        }
    }

    /**
     * Emits one quad per face: bottom, top, the z0 and z1 faces, then the x0 and x1 faces, which
     * makes 24 vertices per box, all in argb.
     */
    private static void box(Matrix4f m, class_4588 c, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb) {
        quad(m, c, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, argb);
        quad(m, c, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, argb);
        quad(m, c, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, argb);
        quad(m, c, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, argb);
        quad(m, c, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, argb);
        quad(m, c, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, argb);
    }

    /**
     * Writes the corners in the order a, b, c, d, each transformed by m; the order box passes them
     * in sets each face's winding.
     */
    private static void quad(Matrix4f m, class_4588 c, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, int argb) {
        c.method_22918(m, ax, ay, az).method_39415(argb);
        c.method_22918(m, bx, by, bz).method_39415(argb);
        c.method_22918(m, cx, cy, cz).method_39415(argb);
        c.method_22918(m, dx, dy, dz).method_39415(argb);
    }
}

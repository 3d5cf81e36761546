/*
 * Draws pixel-grid icons by turning each int[][] grid into up to two textures, which are cached
 * per grid array and drawn stretched to a box size. Cell values act as codes: 0 is empty, 1 marks
 * the tinted mask layer, and any other value is written directly as an ARGB pixel of the untinted
 * paint layer. drawCentred only works out a position and then hands off to drawScaled. drawScaled
 * builds the textures on first use through layers and bake. The cache goes by array identity, so
 * after changing a grid's cells a caller must call invalidate before the change shows up.
 */
package dev.weldera.aurora.gui;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class IconTex {

    private IconTex() {}

    /**
     * Either id is null when the grid has no cell for that layer, and drawing and dropping both
     * skip a null id.
     */
    private record Layers(class_2960 mask, class_2960 paint) {}

    /**
     * Keys are compared by reference, not by content, so two equal grids each get their own
     * textures.
     */
    private static final Map<int[][], Layers> CACHE = new IdentityHashMap<>();
    /**
     * Supplies the numeric suffix for each texture id, so every baked layer is registered under a
     * new name.
     */
    private static int counter;

    public static void drawCentred(class_332 ctx, int[][] grid, int screenW, int screenH,
                                   float boxPx, int dx, int dy, int argb, boolean gradient) {
        if (grid == null || grid.length == 0) return;
        // The size on screen is the grid's cell count times boxPx, rounded. A 16-wide grid at 2.5
        // gives 40, and a 200-wide screen then gives x = (200 - 40) / 2 + dx = 80 + dx.
        int renderedW = Math.round(grid[0].length * boxPx);
        int renderedH = Math.round(grid.length * boxPx);
        int x = (screenW - renderedW) / 2 + dx;
        int y = (screenH - renderedH) / 2 + dy;
        drawScaled(ctx, grid, x, y, argb, gradient, boxPx);
    }

    public static void drawScaled(class_332 ctx, int[][] grid, int x, int y, int argb,
                                  boolean gradient, float boxPx) {
        if (grid == null || grid.length == 0) return;
        // Width comes from the first row, so every row is expected to be at least as long as the
        // first.
        int gw = grid[0].length, gh = grid.length;
        int w = Math.round(gw * boxPx), h = Math.round(gh * boxPx);
        Layers layers = layers(grid);
        if (layers.mask() != null) {
            // The mask is drawn white and tinted with argb, or with field_56890 and a white tint
            // when gradient is set. The paint layer is drawn untinted afterwards, so painted
            // pixels land on top of the mask.
            ctx.method_25293(gradient ? class_10799.field_56890 : class_10799.field_56883,
                    layers.mask(), x, y, 0, 0, w, h, gw, gh, gw, gh,
                    gradient ? 0xFFFFFFFF : argb);
        }
        if (layers.paint() != null) {
            ctx.method_25293(class_10799.field_56883,
                    layers.paint(), x, y, 0, 0, w, h, gw, gh, gw, gh, 0xFFFFFFFF);
        }
    }

    public static void invalidate(int[][] grid) {
        // Releases both textures only if this exact array was cached. An array that was never
        // cached is a no-op.
        Layers old = CACHE.remove(grid);
        if (old == null) return;
        drop(old.mask());
        drop(old.paint());
    }

    private static void drop(class_2960 id) {
        if (id == null) return;
        // Any failure while releasing is swallowed, so invalidate cannot throw from here.
        try {
            class_310.method_1551().method_1531().method_4615(id);
        } catch (Throwable ignored) {}
    }

    private static Layers layers(int[][] grid) {
        Layers cached = CACHE.get(grid);
        if (cached != null) return cached;
        int w = grid[0].length, h = grid.length;
        boolean anyMask = false, anyPaint = false;
        // A full scan decides which layers are needed, so a grid made only of zeros bakes no
        // texture at all.
        for (int[] row : grid)
            for (int v : row) {
                if (v == 1) anyMask = true;
                else if (v != 0) anyPaint = true;
            }
        Layers made = new Layers(
                anyMask ? bake(grid, w, h, true) : null,
                anyPaint ? bake(grid, w, h, false) : null);
        CACHE.put(grid, made);
        return made;
    }

    private static class_2960 bake(int[][] grid, int w, int h, boolean mask) {
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, w, h, true);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = grid[y][x];
                // A pixel is lit only for its own layer. An unlit pixel is written as fully
                // transparent.
                boolean lit = mask ? v == 1 : (v != 0 && v != 1);
                img.method_61941(x, y, !lit ? 0x00000000 : (mask ? 0xFFFFFFFF : v));
            }
        class_2960 id = class_2960.method_60655("aurora", "icon/" + (counter++));
        class_1043 tex = new class_1043(() -> "aurora/icon", img);
        // The pixels are uploaded before the texture is registered under the new id.
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        return id;
    }
}

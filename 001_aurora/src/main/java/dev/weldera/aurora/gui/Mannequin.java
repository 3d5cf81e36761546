package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.render.HatRenderer;
import dev.weldera.aurora.render.LocalSpeckSink;
import dev.weldera.aurora.render.PetRenderer;
import dev.weldera.aurora.render.WingRenderer;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_746;

/**
 * Paper-doll preview of the local player, with their own worn wings, hat and
 * pet drawn around the figure.
 */
public final class Mannequin {

    /** Figure height, in model units, the preview must fit vertically. */
    private static final float HEADROOM = 2.4f;
    /** Figure width, in model units, the preview must fit horizontally. */
    private static final float SPAN = 2.7f;
    /**
     * Pet offset in model units, passed to PetRenderer for both passes.
     */
    private static final float PET_X = 0.72f;
    private static final float PET_Z = -0.4f;

    private Mannequin() {
    }

    /** Set once a preview has drawn its figure; cleared by {@link #endGuiPass()}. */
    private static volatile boolean guiPass;

    public static boolean inGuiPass() {
        return guiPass;
    }

    /** Ends the preview pass. */
    public static void endGuiPass() {
        guiPass = false;
    }

    public static void draw(class_332 ctx, int x, int y, int w, int h, float time) {
        draw(ctx, x, y, w, h, time, 0f);
    }

    public static void draw(class_332 ctx, int x, int y, int w, int h, float time, float turn) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        // With no player nothing is drawn, and guiPass is left as it was.
        if (player == null) {
            return;
        }
        // Pixels per model unit that fit both limits. For example, h=132 and w=100 give
        // min(120/2.4, 100/2.7) = 37, and size is never below 8.
        float px = Math.min((h - 12) / HEADROOM, w / SPAN);
        int size = Math.max(8, Math.round(px));
        int cx = x + w / 2;
        int cy = y + h / 2;
        float half = player.method_18377(player.method_18376()).comp_2186() / 2f;

        Wings.Worn wing = Wings.resolve(Cosmetics.getOwnWings());
        Hats.Hat hat = Hats.get(Cosmetics.getOwnHat());
        Pets.Worn pet = Pets.resolve(Cosmetics.getOwnPet());

        ctx.method_44379(x, y, x + w, y + h);
        // Specks behind the figure go first, then the body, then the specks in front.
        paint(ctx, wing, hat, pet, time, cx, cy, size, half, true);
        class_490.method_2486(ctx, x, y, x + w, y + h, size, 0f, cx + turn, cy, player);
        guiPass = true;
        paint(ctx, wing, hat, pet, time, cx, cy, size, half, false);
        ctx.method_44380();
    }

    private static void paint(class_332 ctx, Wings.Worn wing, Hats.Hat hat,
                              Pets.Worn pet, float time, int cx, int cy, int size,
                              float half, boolean behind) {
        LocalSpeckSink sink = (sx, sy, sz, sw, argb) -> {
            // Specks with sz > 0 go only in the behind pass, and the rest only in the front pass,
            // so each is drawn exactly once.
            if ((sz > 0f) != behind) {
                return;
            }
            project(ctx, cx, cy, size, half, sx, sy, sw, argb);
        };
        if (wing != null) {
            WingRenderer.modelPreview(wing, time, sink);
        }
        if (hat != null) {
            HatRenderer.modelPreview(hat, time, sink);
        }
        if (pet != null) {
            PetRenderer.modelPreview(pet, time, PET_X, PET_Z, sink);
        }
    }

    private static void project(class_332 ctx, int cx, int cy, int size, float half, float lx, float ly,
                                float sw, int argb) {
        // x is mirrored: positive lx lands left of the centre.
        int px = cx - Math.round(lx * size);
        // ly == half lands on the centre row. With half=0.9 and size=37, ly=0 lands 33 px below
        // it.
        int py = cy + Math.round((half - ly) * size);
        // sw is a width in model units. r is half of it in pixels, at least 1, so every speck is
        // at least 2 px square.
        int r = Math.max(1, Math.round(sw * size / 2f));
        ctx.method_25294(px - r, py - r, px + r, py + r, argb);
    }
}

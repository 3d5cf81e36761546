package dev.weldera.aurora.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * HSV colour maths and the two gradient textures the colour picker draws. Hue, saturation and
 * value are 0..1; hue is a fraction of a turn. Textures are baked on first use, one per size.
 */
final class Gradients {
    private Gradients() {}

    /** A baked texture and the hue its pixels were last written for. */
    private static final class Baked {
        final class_1011 img;
        final class_1043 tex;
        final class_2960 id;
        float hue = Float.NaN;

        Baked(String path, int w, int h) {
            img = new class_1011(class_1011.class_1012.field_4997, w, h, true);
            tex = new class_1043(() -> "aurora/" + path, img);
            id = class_2960.method_60655("aurora", path);
            class_310.method_1551().method_1531().method_4616(id, tex);
        }
    }

    private static final Map<String, Baked> CACHE = new HashMap<>();

    /** {h, s, v} of a colour; alpha is ignored. */
    static float[] toHsv(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        float h = 0f;
        if (d > 0f) {
            if (max == r) h = ((g - b) / d) / 6f;
            else if (max == g) h = ((b - r) / d + 2f) / 6f;
            else h = ((r - g) / d + 4f) / 6f;
            if (h < 0f) h += 1f;
        }
        return new float[]{h, max == 0f ? 0f : d / max, max};
    }

    /** The opaque colour for h, s, v. */
    static int hsv(float h, float s, float v) {
        float f6 = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) f6 % 6;
        float f = f6 - (int) f6;
        float p = v * (1f - s), q = v * (1f - s * f), t = v * (1f - s * (1f - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return 0xFF000000 | Math.round(r * 255f) << 16 | Math.round(g * 255f) << 8 | Math.round(b * 255f);
    }

    /** A w x h square for one hue: saturation grows to the right, value to the top. */
    static class_2960 sv(float hue, int w, int h) {
        Baked b = CACHE.computeIfAbsent("sv_" + w + "x" + h, k -> new Baked("gradient/" + k, w, h));
        // Rewritten only when the hue moves, not every frame.
        if (b.hue != hue) {
            b.hue = hue;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    b.img.method_61941(x, y, hsv(hue, x / (float) Math.max(1, w - 1), 1f - y / (float) Math.max(1, h - 1)));
            b.tex.method_4524();
        }
        return b.id;
    }

    /** A w x h strip running through every hue, top to bottom, at full saturation and value. */
    static class_2960 hue(int w, int h) {
        Baked b = CACHE.computeIfAbsent("hue_" + w + "x" + h, k -> new Baked("gradient/" + k, w, h));
        if (Float.isNaN(b.hue)) {
            b.hue = 0f;
            for (int y = 0; y < h; y++) {
                int c = hsv(y / (float) Math.max(1, h - 1), 1f, 1f);
                for (int x = 0; x < w; x++) b.img.method_61941(x, y, c);
            }
            b.tex.method_4524();
        }
        return b.id;
    }
}

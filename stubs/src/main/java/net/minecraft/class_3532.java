// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Math helpers. */
public class class_3532 {
    /**
     * Sine and cosine here are exact Math calls, while Minecraft's helper reads them from a lookup
     * table, so results can differ slightly.
     */
    public static float method_15374(float a) { return (float) Math.sin(a); }
    public static float method_15362(float a) { return (float) Math.cos(a); }
    public static float method_15355(float v) { return (float) Math.sqrt(v); }
    public static int method_15357(double v) { return (int) Math.floor(v); }

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    /** Lerp between two angles in degrees along the short way round. */
    public static float method_17821(float delta, float start, float end) {
        return start + delta * wrap(end - start, 360.0f);
    }

    /** Lerp between two angles in radians along the short way round. */
    public static float method_61345(float delta, float start, float end) {
        return start + delta * wrap(end - start, (float) (Math.PI * 2));
    }

    private static float wrap(float d, float turn) {
        float half = turn / 2;
        d %= turn;
        if (d >= half) d -= turn;
        if (d < -half) d += turn;
        return d;
    }

    /** HSV (all 0..1) to packed RGB. */
    public static int method_15369(float hue, float saturation, float value) {
        int i = (int) (hue * 6.0f) % 6;
        // A negative sector wraps round here (hue -0.5 gives -3, then 3), while Minecraft's helper
        // throws for it.
        if (i < 0) i += 6;
        float f = hue * 6.0f - (float) Math.floor(hue * 6.0f);
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - f * saturation);
        float t = value * (1.0f - (1.0f - f) * saturation);
        float r, g, b;
        switch (i) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    /** HSV to ARGB with the given alpha (0..255). */
    public static int method_60599(float hue, float saturation, float value, int alpha) {
        return (alpha & 0xFF) << 24 | method_15369(hue, saturation, value);
    }

    private static int channel(float c) {
        return Math.min(255, Math.max(0, (int) (c * 255.0f)));
    }
}

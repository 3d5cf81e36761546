package dev.weldera.aurora.glass;

/**
 * Liquid Glass appearance parameters for one glassy shape. A style is a flyweight:
 * shape geometry (position, size, radius) is per-draw and passed to the component.
 *
 * <p>Instances are immutable after construction via the fluent setters below; each
 * setter returns a fresh style, so shared presets can't be mutated by accident.
 */
public final class GlassStyle {
    // ---- Layer 2: tint ----
    private int tintColor = 0x10131F;
    private float tintAlpha = 0.55f;

    /** Gaussian blur radius to sample the scene with. {@code 0} = no blur: the GPU
     * path samples the captured frame unblurred. Values are clamped to {@code 0..48}. */
    private int blurRadius = 10;

    /** SDF edge smoothing width. */
    private float smoothing = 0.003f;

    /** Popup layer key, 0 = bottom .. {@link GlassScene#MAX_LAYERS}-1 = top.
     * Panes are drawn grouped by layer regardless of submission order, so a later
     * transient popup layer reliably sits above everything submitted before it.
     */
    private int layer = 8;

    // ---- Layer 1: shadow ----
    /** How far the shadow SDF extends outside the shape, in px. */
    private float shadowExpand = 18f;

    /** Shadow alpha scale. */
    private float shadowFactor = 0.28f;

    private float shadowOffsetX = 0f;

    /** Positive = shadow falls downward. */
    private float shadowOffsetY = 2f;
    private int shadowColor = 0x000000;
    private float shadowAlpha = 1.0f;

    // ---- Layer 3: refraction ----
    /** Edge thickness that drives height -> normal -> refraction. */
    private float refThickness = 13.15f;

    /** Shape factor of the thickness profile. */
    private float refFactor = 1.4f;

    /** RGB channel dispersion strength. */
    private float refDispersion = 7f;

    /** Fresnel falloff range. */
    private float fresnelRange = 39.71f;

    /** Fresnel hardness. */
    private float fresnelHardness = 20f;

    /** Fresnel intensity. */
    private float fresnelFactor = 20f;

    // ---- Layer 4: glare ----
    private float glareRange = 30f;
    private float glareHardness = 20f;

    public static GlassStyle create() { return new GlassStyle(); }

    private GlassStyle() {}

    /**
     * Every field must be copied here. A field left out would reset to its default on each setter
     * call.
     */
    private GlassStyle(GlassStyle from) {
        this.tintColor = from.tintColor;
        this.tintAlpha = from.tintAlpha;
        this.blurRadius = from.blurRadius;
        this.smoothing = from.smoothing;
        this.layer = from.layer;
        this.shadowExpand = from.shadowExpand;
        this.shadowFactor = from.shadowFactor;
        this.shadowOffsetX = from.shadowOffsetX;
        this.shadowOffsetY = from.shadowOffsetY;
        this.shadowColor = from.shadowColor;
        this.shadowAlpha = from.shadowAlpha;
        this.refThickness = from.refThickness;
        this.refFactor = from.refFactor;
        this.refDispersion = from.refDispersion;
        this.fresnelRange = from.fresnelRange;
        this.fresnelHardness = from.fresnelHardness;
        this.fresnelFactor = from.fresnelFactor;
        this.glareRange = from.glareRange;
        this.glareHardness = from.glareHardness;
    }

    public GlassStyle tint(int rgb, float alpha) {
        GlassStyle s = new GlassStyle(this);
        // Only the low 24 bits are kept. Any alpha byte in rgb is dropped in favour of the
        // separate alpha argument.
        s.tintColor = rgb & 0xFFFFFF;
        // Alpha is clamped to 0..1. Out-of-range input saturates rather than failing.
        s.tintAlpha = clamp01(alpha);
        return s;
    }

    public GlassStyle blur(int radius) {
        GlassStyle s = new GlassStyle(this);
        // Clamped to 0..48. A negative radius becomes 0, which samples the captured frame
        // unblurred.
        s.blurRadius = Math.max(0, Math.min(48, radius));
        return s;
    }

    public GlassStyle smoothing(float v) {
        GlassStyle s = new GlassStyle(this);
        // Stored unclamped. The value goes straight into the uniform block.
        s.smoothing = v;
        return s;
    }

    /** Popup layer key (see {@link #layer}); clamped to {@code 0..15}. */
    public GlassStyle layer(int v) {
        GlassStyle s = new GlassStyle(this);
        // The clamp is required: GlassScene indexes its per-layer arrays with this value, and
        // anything outside 0..15 would throw there.
        s.layer = Math.max(0, Math.min(GlassScene.MAX_LAYERS - 1, v));
        return s;
    }

    /**
     * Stored unclamped. Offsets are in GUI units and are scaled to framebuffer pixels at upload,
     * while expand and factor are passed through as given.
     */
    public GlassStyle shadow(float expand, float factor, float offsetX, float offsetY) {
        GlassStyle s = new GlassStyle(this);
        s.shadowExpand = expand;
        s.shadowFactor = factor;
        s.shadowOffsetX = offsetX;
        s.shadowOffsetY = offsetY;
        return s;
    }

    /** Shadow color (default black) and alpha scale. */
    public GlassStyle shadowColor(int rgb, float alpha) {
        GlassStyle s = new GlassStyle(this);
        // Masked to 24 bits like tint. The alpha scale is clamped to 0..1.
        s.shadowColor = rgb & 0xFFFFFF;
        s.shadowAlpha = clamp01(alpha);
        return s;
    }

    /**
     * Stored as given, with no range checks. The values feed the refraction vec4 directly.
     */
    public GlassStyle refraction(float thickness, float factor, float dispersion) {
        GlassStyle s = new GlassStyle(this);
        s.refThickness = thickness;
        s.refFactor = factor;
        s.refDispersion = dispersion;
        return s;
    }

    public GlassStyle fresnel(float range, float hardness, float factor) {
        GlassStyle s = new GlassStyle(this);
        s.fresnelRange = range;
        s.fresnelHardness = hardness;
        s.fresnelFactor = factor;
        return s;
    }

    public GlassStyle glare(float range, float hardness) {
        GlassStyle s = new GlassStyle(this);
        s.glareRange = range;
        s.glareHardness = hardness;
        return s;
    }

    // Package accessors feeding the GlassScene SDF uniform block.
    int tintColor() { return tintColor; }

    float tintAlpha() { return tintAlpha; }

    int blurRadius() { return blurRadius; }

    float smoothing() { return smoothing; }

    int layer() { return layer; }

    float shadowExpand() { return shadowExpand; }

    float shadowFactor() { return shadowFactor; }

    float shadowOffsetX() { return shadowOffsetX; }

    float shadowOffsetY() { return shadowOffsetY; }

    int shadowColor() { return shadowColor; }

    float shadowAlpha() { return shadowAlpha; }

    float refThickness() { return refThickness; }

    float refFactor() { return refFactor; }

    float refDispersion() { return refDispersion; }

    float fresnelRange() { return fresnelRange; }

    float fresnelHardness() { return fresnelHardness; }

    float fresnelFactor() { return fresnelFactor; }

    float glareRange() { return glareRange; }

    float glareHardness() { return glareHardness; }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}

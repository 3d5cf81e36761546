// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.pipeline;

/** A blend mode by name only: nothing is blended here. */
public final class BlendFunction {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction GLINT = new BlendFunction("glint");
    public static final BlendFunction OVERLAY = new BlendFunction("overlay");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("translucent_premultiplied_alpha");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");

    private final String name;

    public BlendFunction(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

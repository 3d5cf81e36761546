// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.pipeline;

/** A blend mode by name only: nothing is blended here. */
public final class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");

    private final String name;

    public BlendFunction(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Render setup: the pipeline and textures a layer draws with. Nothing is drawn, so none of it is kept. */
public class class_12247 {
    private class_12247() {
    }

    /** Starts a setup for a pipeline. */
    public static Builder method_75927(RenderPipeline pipeline) {
        return new Builder();
    }

    /** Outline mode of a layer. */
    public enum class_4750 {
        field_21855
    }

    public static final class Builder {
        private Builder() {
        }

        /** Binds a texture to a sampler. */
        public Builder method_75934(String sampler, class_2960 texture) {
            return this;
        }

        /** Layering transform. */
        public Builder method_75930(class_12245 layering) {
            return this;
        }

        /** Output target. */
        public Builder method_75931(class_12246 target) {
            return this;
        }

        /** Outline mode. */
        public Builder method_75932(class_4750 mode) {
            return this;
        }

        // Switches that only affect drawing, which does nothing here.
        public Builder method_75928() {
            return this;
        }

        public Builder method_75935() {
            return this;
        }

        public Builder method_75936() {
            return this;
        }

        public Builder method_75937() {
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247();
        }
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

/** Render setup: the pipeline and textures a layer draws with. */
public class class_12247 {
    private final RenderPipeline pipeline;
    private final Map<String, class_2960> textures;
    private final class_4750 outline;

    private class_12247(Builder b) {
        this.pipeline = b.pipeline;
        this.textures = Map.copyOf(b.textures);
        this.outline = b.outline;
    }

    /** Starts a setup for a pipeline. */
    public static Builder method_75927(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    /** Outline mode of a layer. */
    public enum class_4750 {
        field_21855
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private class_4750 outline;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /** Binds a texture to a sampler. */
        public Builder method_75934(String sampler, class_2960 texture) {
            textures.put(sampler, texture);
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
            this.outline = mode;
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
            return new class_12247(this);
        }
    }
}

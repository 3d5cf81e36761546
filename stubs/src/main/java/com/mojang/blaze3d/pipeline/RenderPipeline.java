// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.LogicOp;
import com.mojang.blaze3d.platform.PolygonMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_10149;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

/** A pipeline description: every setting is kept and read back, nothing is compiled. */
public class RenderPipeline {
    private final Builder b;

    private RenderPipeline(Builder b) {
        this.b = b;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        // Later snippets override what earlier ones set.
        for (Snippet s : snippets) builder.copyFrom(s.settings);
        return builder;
    }

    public class_2960 getLocation() { return b.location; }
    public class_2960 getVertexShader() { return b.vertexShader; }
    public class_2960 getFragmentShader() { return b.fragmentShader; }
    public VertexFormat getVertexFormat() { return b.vertexFormat; }
    public VertexFormat.class_5596 getVertexFormatMode() { return b.vertexFormatMode; }
    public DepthTestFunction getDepthTestFunction() { return b.depthTest; }
    public PolygonMode getPolygonMode() { return b.polygonMode; }
    public boolean isCull() { return b.cull; }
    public boolean isWriteColor() { return b.writeColor; }
    public boolean isWriteAlpha() { return b.writeAlpha; }
    public boolean isWriteDepth() { return b.writeDepth; }
    public LogicOp getColorLogic() { return b.colorLogic; }
    public float getDepthBiasScaleFactor() { return b.depthBiasScale; }
    public float getDepthBiasConstant() { return b.depthBiasConstant; }
    public Optional<BlendFunction> getBlendFunction() { return Optional.ofNullable(b.blend); }
    public List<String> getSamplers() { return List.copyOf(b.samplers); }
    public List<UniformDescription> getUniforms() { return List.copyOf(b.uniforms); }

    public class_10149 getShaderDefines() {
        return new class_10149(Map.copyOf(b.defineValues), new LinkedHashSet<>(b.defineFlags));
    }

    @Override
    public String toString() { return String.valueOf(b.location); }

    public record UniformDescription(String name, class_10789 type) {
    }

    /** A shared set of settings that pipelines start from. */
    public static final class Snippet {
        private final Builder settings;

        private Snippet(Builder settings) {
            this.settings = settings;
        }
    }

    public static class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 vertexFormatMode;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private boolean writeColor = true;
        private boolean writeAlpha = true;
        private boolean writeDepth = true;
        private LogicOp colorLogic = LogicOp.NONE;
        private float depthBiasScale;
        private float depthBiasConstant;
        private BlendFunction blend;
        private final List<String> samplers = new ArrayList<>();
        private final List<UniformDescription> uniforms = new ArrayList<>();
        private final Map<String, String> defineValues = new LinkedHashMap<>();
        private final Set<String> defineFlags = new LinkedHashSet<>();

        private Builder() {
        }

        /**
         * Nullable settings are taken only when the source set them, but depth test, polygon mode,
         * cull, colour and depth writes, colour logic and depth bias are always copied, so a later
         * snippet's defaults replace an earlier snippet's values. In Minecraft a snippet holds
         * only the values it set, and only those override.
         */
        private void copyFrom(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            if (o.vertexFormat != null) vertexFormat = o.vertexFormat;
            if (o.vertexFormatMode != null) vertexFormatMode = o.vertexFormatMode;
            if (o.blend != null) blend = o.blend;
            depthTest = o.depthTest;
            polygonMode = o.polygonMode;
            cull = o.cull;
            writeColor = o.writeColor;
            writeAlpha = o.writeAlpha;
            writeDepth = o.writeDepth;
            colorLogic = o.colorLogic;
            depthBiasScale = o.depthBiasScale;
            depthBiasConstant = o.depthBiasConstant;
            samplers.addAll(o.samplers);
            uniforms.addAll(o.uniforms);
            defineValues.putAll(o.defineValues);
            defineFlags.addAll(o.defineFlags);
        }

        public Builder withLocation(String location) {
            this.location = class_2960.method_60654(location);
            return this;
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String flag) {
            defineFlags.add(flag);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defineValues.put(name, String.valueOf(value));
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            uniforms.add(new UniformDescription(name, type));
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withColorWrite(boolean writeColor, boolean writeAlpha) {
            this.writeColor = writeColor;
            this.writeAlpha = writeAlpha;
            return this;
        }

        public Builder withDepthWrite(boolean writeDepth) {
            this.writeDepth = writeDepth;
            return this;
        }

        public Builder withColorLogic(LogicOp logic) {
            this.colorLogic = logic;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            this.depthTest = function;
            return this;
        }

        public Builder withDepthBias(float scaleFactor, float constant) {
            this.depthBiasScale = scaleFactor;
            this.depthBiasConstant = constant;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        /** The settings so far, for pipelines to start from. */
        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.copyFrom(this);
            return new Snippet(copy);
        }

        /**
         * This stub builds even with no location, shaders, vertex format or mode set, and the
         * getters then return null; Minecraft's build throws IllegalStateException when any of
         * these is missing.
         */
        public RenderPipeline build() {
            Builder copy = new Builder();
            copy.copyFrom(this);
            return new RenderPipeline(copy);
        }
    }
}

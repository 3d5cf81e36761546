package dev.weldera.aurora.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.mixins.RenderLayerInvoker;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_10149;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

/**
 * Builds a render layer for end-crystal geometry without per-face lighting. It clones
 * the vanilla pipeline's settings and drops the {@code PER_FACE_LIGHTING} shader
 * define, then wraps the new pipeline with the end-crystal texture.
 *
 * <p>If building fails, {@link #layer()} returns null.
 */
public final class OldCrystals {

    private OldCrystals() {}

    private static final class_2960 CRYSTAL_TEXTURE =
            class_2960.method_60656("textures/entity/end_crystal/end_crystal.png");

    private static final String PER_FACE_LIGHTING = "PER_FACE_LIGHTING";

    /**
     * Built on the first call. Once failed is set, no further attempt is made and layer() keeps
     * returning null.
     */
    private static class_1921 layer;
    private static boolean failed;

    /** The crystal layer without per-face lighting, or {@code null} if it could not be built. */
    public static class_1921 layer() {
        if (layer == null && !failed) {
            try {
                layer = build();
            } catch (Throwable t) {
                failed = true;
                Aurora.LOG.warn("Old crystal shading unavailable", t);
            }
        }
        return layer;
    }

    private static class_1921 build() {
        // Every setting below is copied from this pipeline, so the result differs only in its
        // location and the dropped define.
        RenderPipeline vanilla = class_10799.field_56904;
        RenderPipeline.Builder b = RenderPipeline
                .builder()
                .withLocation(class_2960.method_60655("aurora", "pipeline/old_crystal"))
                .withVertexShader(vanilla.getVertexShader())
                .withFragmentShader(vanilla.getFragmentShader())
                .withVertexFormat(vanilla.getVertexFormat(), vanilla.getVertexFormatMode())
                .withDepthTestFunction(vanilla.getDepthTestFunction())
                .withPolygonMode(vanilla.getPolygonMode())
                .withCull(vanilla.isCull())
                .withColorWrite(vanilla.isWriteColor(), vanilla.isWriteAlpha())
                .withDepthWrite(vanilla.isWriteDepth())
                .withColorLogic(vanilla.getColorLogic())
                .withDepthBias(vanilla.getDepthBiasScaleFactor(), vanilla.getDepthBiasConstant());
        // Left unset when the source pipeline has no blend function.
        vanilla.getBlendFunction().ifPresent(b::withBlend);

        for (String s : vanilla.getSamplers()) b.withSampler(s);
        for (RenderPipeline.UniformDescription u : vanilla.getUniforms()) {
            b.withUniform(u.name(), u.type());
        }

        // Drop PER_FACE_LIGHTING; keep every other define.
        class_10149 defines = vanilla.getShaderDefines();
        // Valued defines are re-added through parse, so a non-numeric value becomes 0.0.
        defines.comp_3103().forEach((k, v) -> {
            if (!PER_FACE_LIGHTING.equals(k)) b.withShaderDefine(k, parse(v));
        });
        // A copy, so the removal leaves the source set untouched and keeps the flags in their
        // original order.
        Set<String> flags = new LinkedHashSet<>(defines.comp_3104());
        flags.remove(PER_FACE_LIGHTING);
        for (String flag : flags) b.withShaderDefine(flag);

        class_12247 setup = class_12247
                .method_75927(b.build())
                .method_75934("Sampler0", CRYSTAL_TEXTURE)
                .method_75928()
                .method_75935()
                .method_75936()
                .method_75932(class_12247.class_4750.field_21855)
                .method_75938();

        // The layer factory is not accessible, so go through a mixin invoker.
        return RenderLayerInvoker.aurora$of("aurora_old_crystal", setup);
    }

    /**
     * An unparsable value yields 0.0f instead of aborting the whole build.
     */
    private static float parse(String v) {
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }
}

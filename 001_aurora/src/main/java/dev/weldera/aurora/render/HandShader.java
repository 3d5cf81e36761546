package dev.weldera.aurora.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weldera.aurora.mixins.FramebufferDepthAccessor;
import dev.weldera.aurora.module.modules.HandTweaksModule;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryStack;
import org.slf4j.LoggerFactory;

/**
 * The GPU pass behind {@link dev.weldera.aurora.module.modules.HandTweaksModule}'s effects: one
 * full-screen quad drawn over the main framebuffer, reading its depth and a copy of its colour.
 *
 * <p>The colour is copied out first because the pass draws into the same target it would
 * otherwise sample. The copy is kept at the framebuffer's size.
 */
public final class HandShader {
    private HandShader() {
    }

    private static final class_2960 VERTEX = class_2960.method_60655("aurora", "core/glass_blit");
    private static final class_2960 FRAGMENT = class_2960.method_60655("aurora", "program/hand_effect");

    private static RenderPipeline pipeline;
    private static GpuBuffer quad;
    private static GpuBuffer config;
    private static GpuTexture colorTex;
    private static GpuTextureView colorView;
    private static boolean tried;
    // Set once setup or drawing fails; the effect then stays off.
    private static boolean broken;

    /**
     * 48 bytes: colour and strength, then index, speed, scale and the fill flag, then the
     * framebuffer width and height, the time and one padding float.
     */
    private static final int CONFIG_SIZE = 48;

    /**
     * Sets up on the first call only. Once broken, it returns false for good. Any failure nulls
     * pipeline, so a non-null pipeline means quad and config were created too.
     */
    private static boolean available() {
        if (broken) {
            return false;
        }
        if (tried) {
            return pipeline != null;
        }
        // Set before the work starts, so a failed setup is not repeated every frame.
        tried = true;
        try {
            pipeline = RenderPipeline.builder()
                    .withLocation(class_2960.method_60655("aurora", "pipeline/hand_effect"))
                    .withVertexShader(VERTEX)
                    .withFragmentShader(FRAGMENT)
                    .withUniform("Config", class_10789.field_60031)
                    .withSampler("DepthSampler")
                    .withSampler("ColorSampler")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
                    .build();
            if (!RenderSystem.getDevice().precompilePipeline(pipeline, null).isValid()) {
                // A shader that fails to compile does not throw, so it is checked here.
                disable(new IllegalStateException("hand effect shader did not compile, see the log above"));
                return false;
            }
            // Full-screen quad, -1..1 in XY.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // 4 vertices × 3 floats × 4 bytes gives 48 bytes.
                ByteBuffer bb = stack.malloc(4 * 12);
                bb.asFloatBuffer().put(new float[]{
                        -1f, -1f, 0f,
                        1f, -1f, 0f,
                        1f, 1f, 0f,
                        -1f, 1f, 0f,
                });
                bb.rewind();
                quad = RenderSystem.getDevice().createBuffer(() -> "aurora hand effect quad",
                        GpuBuffer.USAGE_VERTEX, bb);
            }
            // Created with map-write usage so render() can rewrite it through a mapping each
            // frame.
            config = RenderSystem.getDevice().createBuffer(() -> "aurora hand effect config",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, (long) CONFIG_SIZE);
            return true;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    /**
     * Only the first cause is logged. Clearing pipeline also makes the tried path in available()
     * report false.
     */
    private static void disable(Throwable cause) {
        if (broken) {
            return;
        }
        broken = true;
        pipeline = null;
        LoggerFactory.getLogger("aurora").error("Hand effect disabled", cause);
    }

    /**
     * Recreates the copy only when the framebuffer size changes, for example after a resize from
     * 1920x1080 to 1280x720. The old view is closed before the texture it views.
     */
    private static boolean ensureColor(int w, int h) {
        if (colorTex != null && colorTex.getWidth(0) == w && colorTex.getHeight(0) == h) {
            return true;
        }
        if (colorView != null) {
            colorView.close();
        }
        if (colorTex != null) {
            colorTex.close();
        }
        int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING;
        colorTex = RenderSystem.getDevice().createTexture("aurora hand effect colour",
                usage, TextureFormat.RGBA8, w, h, 1, 1);
        colorView = RenderSystem.getDevice().createTextureView(colorTex);
        return colorTex != null;
    }

    /**
     * Draws the effect over the main framebuffer, or not at all. The colour is copied out before
     * the pass that draws into that framebuffer; the depth is read where the game left it.
     */
    public static void render() {
        HandTweaksModule.Effect glow = HandTweaksModule.effect();
        // The effect is checked first, so the one-time setup never runs while the effect is off.
        if (glow == null || !available()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_276 fb = mc.method_1522();
        if (fb == null) {
            return;
        }
        GpuTextureView depth = ((FramebufferDepthAccessor) fb).aurora$depthView();
        if (depth == null) {
            return;
        }
        try {
            int w = fb.field_1482;
            int h = fb.field_1481;
            // A zero or negative size skips the frame instead of allocating a texture.
            if (w <= 0 || h <= 0 || !ensureColor(w, h)) {
                return;
            }

            // The copy has to land before the pass that draws into the same target.
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.copyTextureToTexture(fb.method_30277(), colorTex, 0, 0, 0, 0, 0, w, h);

            // The mapping is closed before the pass is created, so Config holds this frame's
            // values when the pass binds it.
            try (GpuBuffer.MappedView mapped = encoder.mapBuffer(config, false, true)) {
                FloatBuffer buf = mapped.data().asFloatBuffer();
                buf.put(glow.red()).put(glow.green()).put(glow.blue()).put(glow.strength());
                buf.put(glow.index()).put(glow.speed()).put(glow.scale())
                        .put(glow.fill() ? 1f : 0f);
                // Width and height go in as floats. The trailing 0 pads the last row to four
                // floats, making 12 floats × 4 bytes = CONFIG_SIZE. The order here must match the
                // shader's Config block, and adding a field means growing CONFIG_SIZE.
                buf.put(w).put(h).put(glow.time()).put(0f);
            }

            try (RenderPass pass = encoder.createRenderPass(() -> "aurora hand effect",
                    fb.method_71639(), OptionalInt.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Config", config);
                // Depth is sampled NEAREST so texel values are never blended. Colour uses LINEAR.
                pass.bindTexture("DepthSampler", depth,
                        RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                pass.bindTexture("ColorSampler", colorView,
                        RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
                pass.setVertexBuffer(0, quad);
                RenderSystem.class_5590 seq =
                        RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
                // Six indices cover the four quad vertices as two triangles.
                pass.setIndexBuffer(seq.method_68274(6), seq.method_31924());
                pass.drawIndexed(0, 0, 6, 1);
            }
        } catch (Throwable t) {
            // Any failure turns the effect off for good.
            disable(t);
        }
    }
}

package dev.weldera.aurora.glass;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weldera.aurora.gui.Round;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.TreeSet;

import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_8030;

import org.lwjgl.glfw.GLFW;

/**
 * Per-frame accumulator + the final single-pass drawer. Container widgets
 * ({@link GlassState}) submit here; {@link #render()} builds the SDF uniform block,
 * uploads it plus the shared {@code SamplerInfo}, captures/blurs the background,
 * and emits one draw covering all panes.
 */
public final class GlassScene {
    /** Maximum number of panes per frame. */
    public static final int MAX_WIDGETS = 64;
    /** Layer keys are 0..15, drawn in ascending order. */
    public static final int MAX_LAYERS = 16;

    private GlassScene() {}

    private static final List<GlassState> PANES = new ArrayList<>();

    private static GpuBuffer samplerInfo;
    private static GpuBuffer customUniforms;
    private static GpuBuffer widgetInfo;

    /** Per-widget ease state, keyed by a content hash of the pane geometry so the
     * effect survives rebuilds and doesn't belong to any exact style. */
    private static final class Fade {
        float hover;
        float focus;
        int lastSeen;
    }

    private static final Map<Long, Fade> FADES = new HashMap<>();
    private static double dt;
    private static int frame;

    /** Set once a blur has been executed this GUI frame. */
    private static boolean blurApplied;

    /** Screen-pixel magnification of the mouse-hover bulge. */
    private static final float HOVER_SCALE_PX = 1.53f;
    /** Screen-pixel magnification of the focus bulge. */
    private static final float FOCUS_SCALE_PX = 2.5f;
    /** Focus ring stroke width / intensity / animation speed. */
    private static final float FOCUS_BORDER_WIDTH_PX = 2.04f;
    private static final float FOCUS_BORDER_INTENSITY = 0.75f;
    private static final float FOCUS_BORDER_SPEED = 1.6f;

    /** Starts a new frame: clears queued panes and advances the ease clock. */
    public static void beginFrame(double deltaSeconds) {
        Round.newFrame();
        PANES.clear();
        blurApplied = false;
        // A negative delta is clamped to 0, which makes toward() leave values unchanged instead of
        // easing backwards.
        dt = Math.max(0.0, deltaSeconds);
        frame++;
        // Every 256 frames (low eight bits zero) stale ease entries are dropped, so the map is not
        // scanned each frame.
        if ((frame & 0xFF) == 0) pruneFades();
    }

    /** Whether a blur already ran this frame. */
    public static boolean blurApplied() { return blurApplied; }

    public static void markBlurApplied() { blurApplied = true; }

    static void submit(GlassState pane) {
        // Panes past MAX_WIDGETS are dropped silently; callers can check hasRoom() first.
        if (PANES.size() >= MAX_WIDGETS) return;
        PANES.add(pane);
    }

    /** Panes queued for this frame. */
    public static int paneCount() { return PANES.size(); }

    /** Whether more panes can still be submitted (capacity {@link #MAX_WIDGETS}). */
    public static boolean hasRoom() { return PANES.size() < MAX_WIDGETS; }

    /**
     * Build the uniform block and draw all panes if the GPU path is up.
     * @return true if it drew (callers then skip their flat-fill fallback).
     */
    public static boolean render() {
        // Returning false tells callers to draw their own fallback. Nothing is drawn for an empty
        // queue or while the GPU path is off.
        if (PANES.isEmpty() || !GlassGpu.available()) return false;
        try {
            class_310 mc = class_310.method_1551();
            class_276 main = mc.method_1522();
            // Skip while no real frame is available.
            if (main.field_1482 <= 0 || main.field_1481 <= 0) return false;
            ensureBuffers();

            // Draw order follows the popup layer.
            List<GlassState> ordered = new ArrayList<>(PANES);
            // List.sort is stable, so panes in the same layer keep their submission order.
            // uploadWidgets relies on this sort to make each layer a contiguous index range.
            ordered.sort((a, b) -> Integer.compare(a.style().layer(), b.style().layer()));

            // Ascending distinct radii, at most five. A radius's position in this list is the
            // index of the blurred sampler that holds it.
            List<Integer> radii = collectRadii(ordered);
            Map<Integer, Integer> radiusToSampler = new HashMap<>();
            for (int i = 0; i < radii.size(); i++) radiusToSampler.put(radii.get(i), i);

            uploadShared(main);
            uploadWidgets(ordered, radiusToSampler, main);

            // Order matters: the source is captured before it is blurred, and both must exist
            // before drawPass binds them.
            GlassGpu.captureSource();
            GlassGpu.requestRadii(radii);
            GlassGpu.runBlur();
            drawPass(main, radii);
            return true;
        } catch (Throwable t) {
            GlassGpu.disable(t);
            return false;
        }
    }

    private static void drawPass(class_276 main, List<Integer> radii) {
        RenderSystem.class_5590 indices =
                RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // Six indices draw one quad as two triangles. The whole screen-space pass is covered by
        // one draw.
        GpuBuffer indexBuffer = indices.method_68274(6);
        VertexFormat.class_5595 indexType = indices.method_31924();

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "aurora glass",
                main.method_71639(), OptionalInt.empty(),
                main.field_1478 ? main.method_71640() : null, OptionalDouble.empty())) {
            pass.setPipeline(GlassGpu.guiPipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", samplerInfo);
            pass.setUniform("CustomUniforms", customUniforms);
            pass.setUniform("WidgetInfo", widgetInfo);

            class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
            GpuTextureView screen = GlassGpu.source();
            pass.bindTexture("Sampler0", screen, sampler);
            // Five blurred slots (Sampler1..Sampler5) match the five-radius cap in collectRadii.
            for (int i = 0; i < 5; i++) {
                // Unused slots repeat the first radius; radius 0 or a missing
                // blurred view falls back to the unblurred source.
                int radius = i < radii.size() ? radii.get(i) : (radii.isEmpty() ? 0 : radii.get(0));
                GpuTextureView gv = radius <= 0 ? screen : GlassGpu.blurred(radius);
                pass.bindTexture("Sampler" + (i + 1), gv == null ? screen : gv, sampler);
            }

            pass.setVertexBuffer(0, GlassGpu.quad());
            pass.setIndexBuffer(indexBuffer, indexType);
            pass.drawIndexed(0, 0, 6, 1);
        }
    }

    // -------------------------------------------------------------- buffers

    private static List<Integer> collectRadii(List<GlassState> ordered) {
        TreeSet<Integer> wanted = new TreeSet<>();
        for (GlassState pane : ordered) wanted.add(Math.max(0, pane.style().blurRadius()));
        List<Integer> radii = new ArrayList<>();
        for (int r : wanted) {
            // Capped at five because drawPass binds exactly five blurred samplers.
            if (radii.size() >= 5) break;
            radii.add(r);
        }
        // Guarantees at least one radius, so drawPass always has an entry for radii.get(0).
        if (radii.isEmpty()) radii.add(10);
        return radii;
    }

    private static void ensureBuffers() {
        // All three buffers are created together on first use. One null check guards them all.
        if (samplerInfo != null) return;
        int usage = 130;
        // 16 bytes hold two vec2 values of four-byte floats.
        samplerInfo = RenderSystem.getDevice().createBuffer(() -> "aurora glass SamplerInfo", usage, 16L);

        // Six floats take 24 bytes, which std140 alignment rounds up to 32.
        Std140SizeCalculator crc = new Std140SizeCalculator();
        crc.putFloat().putFloat().putFloat().putFloat().putFloat().putFloat();
        crc.align(16);
        customUniforms = RenderSystem.getDevice().createBuffer(() -> "aurora glass CustomUniforms", usage, crc.get());

        // Count + pad, layer table, then ten per-widget vec4 arrays.
        widgetInfo = RenderSystem.getDevice().createBuffer(() -> "aurora glass WidgetInfo", usage,
                16
                        + MAX_LAYERS * 16
                        + MAX_WIDGETS * 16 * 10);
    }

    private static void uploadShared(class_276 main) {
        try (GpuBuffer.MappedView map = RenderSystem.getDevice().createCommandEncoder()
                .mapBuffer(samplerInfo, false, true)) {
            Std140Builder.intoBuffer(map.data())
                    .putVec2(main.field_1482, main.field_1481)
                    .putVec2(main.field_1482, main.field_1481);
        }
        try (GpuBuffer.MappedView map = RenderSystem.getDevice().createCommandEncoder()
                .mapBuffer(customUniforms, false, true)) {
            Std140Builder.intoBuffer(map.data())
                    .putFloat((float) GLFW.glfwGetTime())
                    .putFloat(HOVER_SCALE_PX)
                    .putFloat(FOCUS_SCALE_PX)
                    .putFloat(FOCUS_BORDER_WIDTH_PX)
                    .putFloat(FOCUS_BORDER_INTENSITY)
                    .putFloat(FOCUS_BORDER_SPEED);
        }
    }

    private static void uploadWidgets(List<GlassState> panes, Map<Integer, Integer> radiusToSampler,
                                      class_276 main) {
        class_310 mc = class_310.method_1551();
        // Pane geometry is in GUI units; convert to framebuffer pixels with the
        // GL bottom-left origin.
        float s = mc.method_22683().method_4495();
        int fbH = main.field_1481;

        int n = panes.size();
        int[] starts = new int[MAX_LAYERS];
        int[] counts = new int[MAX_LAYERS];
        for (int i = 0; i < MAX_LAYERS; i++) starts[i] = 0;
        for (int i = 0; i < n; i++) {
            int layer = panes.get(i).style().layer();
            // Layer is always 0..15 because GlassStyle.layer clamps it. After the sort, the first
            // index seen for a layer is the start of its range.
            if (counts[layer] == 0) starts[layer] = i;
            counts[layer]++;
        }

        try (GpuBuffer.MappedView map = RenderSystem.getDevice().createCommandEncoder()
                .mapBuffer(widgetInfo, false, true)) {
            Std140Builder b = Std140Builder.intoBuffer(map.data());
            // WidgetCount + std140 pad to vec4, then layerInfo[16] (.xy used).
            b.putFloat(n);
            b.align(16);
            for (int i = 0; i < MAX_LAYERS; i++) b.putVec4(starts[i], counts[i], 0f, 0f);

            // Pane rect: left, GL bottom, width, height in framebuffer pixels.
            for (int i = 0; i < MAX_WIDGETS; i++) {
                // Unused slots are zero-filled so every array is MAX_WIDGETS long and the next
                // array starts at a fixed offset.
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassState p = panes.get(i);
                float w = (p.gx2() - p.gx1()) * s;
                float h = (p.gy2() - p.gy1()) * s;
                b.putVec4(p.gx1() * s, fbH - p.gy2() * s, w, h);
            }
            // Corner radii in framebuffer pixels.
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                float r = panes.get(i).radius() * s;
                // The same radius goes to all four corners.
                b.putVec4(r, r, r, r);
            }
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassStyle st = panes.get(i).style();
                int c = st.tintColor();
                // RGB channels are unpacked to 0..1. Alpha comes from tintAlpha rather than the
                // colour's top byte.
                b.putVec4(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                        (c & 0xFF) / 255f, st.tintAlpha());
            }
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassStyle st = panes.get(i).style();
                b.putVec4(st.refThickness(), st.refFactor(), st.refDispersion(), st.fresnelRange());
            }
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassStyle st = panes.get(i).style();
                b.putVec4(st.fresnelHardness(), st.fresnelFactor(), st.glareRange(), st.glareHardness());
            }
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                b.putVec4(panes.get(i).style().smoothing(), 0, 0, 0);
            }
            // Clip box in framebuffer pixels, GL flip; no scissor = full target.
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                class_8030 sc = panes.get(i).comp_4128();
                // Without a scissor area the clip box is the whole framebuffer.
                if (sc == null) { b.putVec4(0, 0, main.field_1482, fbH); continue; }
                // X components are scaled by s. Y components are also flipped to the GL
                // bottom-left origin.
                b.putVec4(sc.method_49620() * s, fbH - sc.method_49619() * s,
                        sc.method_49621() * s, fbH - sc.method_49618() * s);
            }
            // Shadow: expand, factor, offset (scaled to framebuffer pixels), then
            // shadow color.
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassStyle st = panes.get(i).style();
                // Expand and factor pass through unscaled. Only the offsets are converted to
                // framebuffer pixels.
                b.putVec4(st.shadowExpand(), st.shadowFactor(),
                        st.shadowOffsetX() * s, st.shadowOffsetY() * s);
            }
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassStyle st = panes.get(i).style();
                int c = st.shadowColor();
                b.putVec4(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                        (c & 0xFF) / 255f, st.shadowAlpha());
            }
            // x = blur-layer sampler index holding this widget's radius,
            // y/z = eased hover / focus amounts.
            for (int i = 0; i < MAX_WIDGETS; i++) {
                if (i >= n) { b.putVec4(0, 0, 0, 0); continue; }
                GlassState p = panes.get(i);
                // The radius is clamped the same way as in collectRadii so the lookup matches. A
                // radius outside the five kept ones falls back to sampler index 0.
                Integer sampler = radiusToSampler.get(Math.max(0, p.style().blurRadius()));
                // Easing runs here once per pane per frame and also refreshes the entry's lastSeen
                // frame.
                Fade fade = ease(p);
                b.putVec4(sampler == null ? 0 : sampler, fade.hover, fade.focus, 0);
            }
        }
    }

    /**
     * Ease a pane's hover/focus toward its target with exponential smoothing
     * keyed by wall-clock dt, so the bulge animates in and out instead of
     * snapping. The effect is content-driven: any widget that reports itself
     * hovered/focused animates automatically.
     */
    private static Fade ease(GlassState pane) {
        // Hover eases with a 0.12 s time constant and focus with 0.18 s. Targets are clamped to
        // 0..1 first.
        long key = key(pane);
        Fade fade = FADES.computeIfAbsent(key, k -> new Fade());
        fade.lastSeen = frame;
        fade.hover = toward(fade.hover, clamp01(pane.hover()), 0.12f);
        fade.focus = toward(fade.focus, clamp01(pane.focus()), 0.18f);
        return fade;
    }

    /** Stable identity for a pane across rebuilds: a hash of its screen geometry.
     * Deliberately style-independent so the ease is not a property of the look —
     * it works for any widget. */
    private static long key(GlassState p) {
        // This uses the 64-bit FNV-1a offset basis and prime, folding each coordinate's full
        // 32-bit float bits in per step. Panes with identical bounds get the same key.
        long h = 1469598103934665603L;
        h = (h ^ Float.floatToIntBits(p.gx1())) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(p.gy1())) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(p.gx2())) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(p.gy2())) * 0x100000001b3L;
        return h;
    }

    /** First-order approach to {@code target}; {@code tau} is the time constant
     * (seconds). Snaps once close enough so values reach 0/1 exactly. */
    private static float toward(float current, float target, float tau) {
        if (tau <= 1e-5f) return target;
        // Example: dt 1/60 s with tau 0.12 gives a = 1 - e^-0.139, about 0.13 of the remaining gap
        // per frame. With dt 0, a is 0.
        float a = (float) (1.0 - Math.exp(-dt / tau));
        float v = current + (target - current) * a;
        // Values within 0.001 of the target snap to it, so the ease ends exactly at 0 or 1.
        return Math.abs(v - target) < 1e-3f ? target : v;
    }

    /** Drop ease entries for panes not seen recently. */
    private static void pruneFades() {
        Iterator<Map.Entry<Long, Fade>> it = FADES.entrySet().iterator();
        while (it.hasNext()) {
            // An entry unseen for more than 600 frames is removed. Pruning runs only every 256
            // frames, so removal can lag by up to 255 frames.
            if (frame - it.next().getValue().lastSeen > 600) it.remove();
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}

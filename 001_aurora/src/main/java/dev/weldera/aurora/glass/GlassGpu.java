/*
 * Builds the blur and gui pipelines, a fullscreen quad and the blur uniform buffers lazily on the
 * first available() call, and holds every GPU object in static fields. Each frame captureSource
 * snapshots the main target, and runBlur then turns that snapshot into one half-size blurred
 * texture for each radius set by requestRadii, going through a shared scratch target. runBlur
 * returns early when there is no snapshot, and it uses the objects that available() builds, so
 * both calls must come first.
 */
package dev.weldera.aurora.glass;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryStack;
import org.slf4j.LoggerFactory;

/**
 * The GPU backend behind the glass pass. Pipelines and buffers are built once; the backdrop
 * snapshot and blur targets are recreated only when their size changes. Any failure disables
 * the glass pass until reload and the widgets fall back to flat panels.
 */
public final class GlassGpu {
  private GlassGpu() {}

  /** Largest kernel radius the Config buffer holds. */
  public static final int MAX_RADIUS = 48;

  /** Radius levels blurred in a single frame, ten passes total. */
  public static final int MAX_BLUR_LEVELS = 5;

  /**
   * VERTEX is shared by both pipelines, while BLUR and GUI name their fragment shaders.
   */
  private static final class_2960 VERTEX = class_2960.method_60655("aurora", "core/glass_blit");
  private static final class_2960 BLUR = class_2960.method_60655("aurora", "program/glass_blur");
  private static final class_2960 GUI = class_2960.method_60655("aurora", "program/glass_gui");

  private static RenderPipeline guiPipeline;
  static private RenderPipeline blurPipeline;

  /**
   * Four clip-space corners, drawn as six indices from the sequential index buffer.
   */
  static private GpuBuffer quad;
  static private GpuBuffer blurSamplerInfo;
  /**
   * There are separate X and Y buffers because both kernels are uploaded before either pass is
   * drawn; with a single buffer the X pass would read the Y kernel.
   */
  static private GpuBuffer blurConfigX;
  static private GpuBuffer blurConfigY;

  static private GpuTexture sourceTex;
  static private GpuTextureView sourceView;
  /**
   * Half-resolution target that holds each level's X pass output; every radius reuses it.
   */
  private static GpuTexture scratchTex;
  private static GpuTextureView scratchView;

  /** One blurred copy of the backdrop per requested radius. */
  private static final Map<Integer, GpuTexture> BLURRED = new HashMap<>();
  private static final Map<Integer, GpuTextureView> BLURRED_VIEWS = new HashMap<>();

  private static List<Integer> radii = new ArrayList<>();

  /**
   * tried marks that a build has been attempted, and broken, once disable sets it, makes
   * available() answer false until reload() clears it.
   */
  static private boolean tried;
  private static boolean broken;

  /** Clears the failure so the next check tries again. */
  public static boolean reload() {
    broken = false;
    tried = false;
    return available();
  }

  /**
   * Answers false once broken, true once a build has been tried without failure, and otherwise
   * runs the build now.
   */
  public static boolean available() {
    if (broken) return false;
    if (tried) return true;
    tried = true;
    try {
      if (blurPipeline == null) blurPipeline = RenderPipeline
          .builder()
          .withLocation(class_2960.method_60655("aurora", "pipeline/glass_blur"))
          .withVertexShader(VERTEX)
          .withFragmentShader(BLUR)
          .withUniform("SamplerInfo", class_10789.field_60031)
          .withUniform("Config", class_10789.field_60031)
          .withSampler("DiffuseSampler")
          .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
          .withDepthWrite(false)
          .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
          .build();
      if (guiPipeline == null) guiPipeline = RenderPipeline
          .builder()
          .withLocation(class_2960.method_60655("aurora", "pipeline/glass_gui"))
          .withVertexShader(VERTEX)
          .withFragmentShader(GUI)
          .withUniform("SamplerInfo", class_10789.field_60031)
          .withUniform("CustomUniforms", class_10789.field_60031)
          .withUniform("WidgetInfo", class_10789.field_60031)
          .withSampler("Sampler0")
          .withSampler("Sampler1")
          .withSampler("Sampler2")
          .withSampler("Sampler3")
          .withSampler("Sampler4")
          .withSampler("Sampler5")
          .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
          .withDepthWrite(false)
          .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27382)
          .build();

      // Force the compile now so a shader that fails to build disables the pass.
      boolean compiled = RenderSystem.getDevice().precompilePipeline(blurPipeline, null).isValid()
          && RenderSystem.getDevice().precompilePipeline(guiPipeline, null).isValid();
      // disable sets broken, so every later available() call returns false at once until reload().
      if (!compiled) {
        disable(new IllegalStateException("glass shaders did not compile, see the log above"));
        return false;
      }

      // Twelve floats give the corners (-1,-1), (1,-1), (1,1) and (-1,1) at z 0, which span the
      // whole of clip space.
      if (quad == null) try (var stack = MemoryStack.stackPush()) {
        var bb = stack.malloc(3 * 4 * Float.BYTES);
        bb.asFloatBuffer().put(new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0});
        bb.rewind();
        quad = RenderSystem.getDevice().createBuffer(() -> "aurora glass quad", GpuBuffer.USAGE_VERTEX, bb);
      }
      var UNIFORM = GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE;
      // A 16-byte vec4 header plus one 16-byte slot for each tap from 0 to MAX_RADIUS: 16 + 16 *
      // 49 = 800 bytes.
      var CONFIG_STD140_SIZE = 16 + 16 * (MAX_RADIUS + 1);
      if (blurSamplerInfo == null) blurSamplerInfo = RenderSystem
        .getDevice()
        .createBuffer(() -> "aurora glass blur SamplerInfo", UNIFORM, 16L);
      if (blurConfigX == null) blurConfigX = RenderSystem.getDevice().createBuffer(() -> "aurora glass blur X", UNIFORM, CONFIG_STD140_SIZE);
      if (blurConfigY == null) blurConfigY = RenderSystem.getDevice().createBuffer(() -> "aurora glass blur Y", UNIFORM, CONFIG_STD140_SIZE);

      return true;
    } catch (Throwable t) {
      disable(t);
      return false;
    }
  }

  /**
   * Only the first failure is logged; later calls return early while broken stays set.
   */
  static void disable(Throwable cause) {
    if (broken) return;
    broken = true;
    LoggerFactory.getLogger("aurora").error("Glass pass disabled, falling back to flat panels", cause);
  }

  static RenderPipeline guiPipeline() {
    return guiPipeline;
  }

  static GpuBuffer quad() {
    return quad;
  }

  /** The blur radii to produce, in order. */
  static void requestRadii(List<Integer> ordered) {
    radii = ordered;
  }

  /**
   * Null for a radius that has no output, such as zero or a negative radius, which runBlur skips.
   */
  static GpuTextureView blurred(int radius) {
    return BLURRED_VIEWS.get(radius);
  }

  static GpuTextureView source() {
    return sourceView;
  }

  // Fullscreen snapshot of the main target as the backdrop every glass pass samples.
  static void captureSource() {
    var main = class_310.method_1551().method_1522();
    int w = main.field_1482, h = main.field_1481;
    // A zero-sized target skips the copy and leaves any earlier snapshot in place.
    if (w <= 0 || h <= 0) return;
    if (
      sourceTex == null ||
      sourceTex.getWidth(0) != w ||
      sourceTex.getHeight(0) != h
    ) {
      if (sourceView != null) sourceView.close();
      if (sourceTex != null) sourceTex.close();
      int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING;
      sourceTex = RenderSystem.getDevice().createTexture("aurora glass source", usage, TextureFormat.RGBA8, w, h, 1, 1);
      sourceView = RenderSystem.getDevice().createTextureView(sourceTex);
    }
    RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(main.method_30277(), sourceTex, 0, 0, 0, 0, 0, w, h);
  }

  /**
   * Blurs the captured backdrop at half resolution, separably in X then Y, once per requested
   * radius, each level read straight from the source. At most MAX_BLUR_LEVELS levels.
   */
  static void runBlur() {
    class_310 mc = class_310.method_1551();
    var main = mc.method_1522();
    // Half size, rounded down and at least 1: a 1920x1080 target gives 960x540, and a 1x1 target
    // gives 1x1.
    int w = Math.max(1, main.field_1482 / 2);
    int h = Math.max(1, main.field_1481 / 2);
    // Returning here also skips the cleanup at the end, so outputs from earlier frames stay open
    // and can still be reached through blurred().
    if (radii.isEmpty() || sourceView == null) return;

    ensureScratch(w, h);
    try (
      var map = RenderSystem
        .getDevice()
        .createCommandEncoder()
        .mapBuffer(blurSamplerInfo, false, true)
    ) {
      var out = Std140Builder.intoBuffer(map.data());
      out.putVec2(w, h);
      out.putVec2(w, h);
    }

    var encoder = RenderSystem.getDevice().createCommandEncoder();
    var geometry = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
    var quadIndices = geometry.method_68274(6);
    var quadIndexFormat = geometry.method_31924();

    // For radii [8, 16, 24, 32, 40, 48] count is 5, so radius 48 gets no output.
    int count = Math.min(MAX_BLUR_LEVELS, radii.size());
    for (int i = 0; i < count; i++) {
      int radius = radii.get(i);
      if (radius <= 0) continue;
      ensureOutput(w, h, radius);
      // The blur runs at half res, so a full res radius maps to half the taps.
      int taps = Math.max(1, radius / 2);
      // Taps example: radius 20 gives 10, radius 1 gives 0, which is raised to 1, and radius 200
      // gives 100, which uploadKernel clamps to 48.
      uploadKernel(blurConfigX, 1, 0, taps);
      uploadKernel(blurConfigY, 0, 1, taps);
      // X reads the full snapshot into scratch, then Y reads scratch into this radius's output.
      // The next level's X pass overwrites scratch, so each Y pass must follow its own X pass.
      blurAxis(encoder, quadIndices, quadIndexFormat, blurConfigX, sourceView, scratchView, "aurora glass blur X");
      blurAxis(encoder, quadIndices, quadIndexFormat, blurConfigY, scratchView, BLURRED_VIEWS.get(radius), "aurora glass blur Y");
    }
    // Outputs for radii outside this frame's levels are closed and dropped.
    var active = radii.subList(0, count);
    BLURRED.entrySet().removeIf(e -> {
      if (active.contains(e.getKey())) return false;
      var view = BLURRED_VIEWS.remove(e.getKey());
      if (view != null) view.close();
      e.getValue().close();
      return true;
    });
  }

  /**
   * Draws the fullscreen quad once into target with the given Config, sampling source; no clear
   * color is passed, and the quad covers every target pixel.
   */
  private static void blurAxis(
    CommandEncoder encoder, GpuBuffer quadIndices, VertexFormat.class_5595 quadIndexFormat, GpuBuffer config, GpuTextureView source,
    GpuTextureView target, String label
  ) {
    try (
      var pass = encoder.createRenderPass(
        () -> label, target,
        OptionalInt.empty()
      )
    ) {
      pass.setPipeline(blurPipeline);
      RenderSystem.bindDefaultUniforms(pass);
      pass.setUniform("SamplerInfo", blurSamplerInfo);
      pass.setUniform("Config", config);
      pass.bindTexture("DiffuseSampler", source, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
      pass.setVertexBuffer(0, quad);
      pass.setIndexBuffer(quadIndices, quadIndexFormat);
      pass.drawIndexed(0, 0, 6, 1);
    }
  }

  /**
   * Keeps the current scratch when its size already matches; otherwise it closes the old view and
   * texture and creates a target usable as both render attachment and sampled texture.
   */
  private static void ensureScratch(int w, int h) {
    if (
      scratchTex != null &&
      scratchTex.getWidth(0) == w &&
      scratchTex.getHeight(0) == h
    ) return;
    if (scratchView != null) scratchView.close();
    if (scratchTex != null) scratchTex.close();
    int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
    scratchTex = RenderSystem.getDevice().createTexture("aurora glass scratch", usage, TextureFormat.RGBA8, w, h, 1, 1);
    scratchView = RenderSystem.getDevice().createTextureView(scratchTex);
  }

  /**
   * Follows the same reuse rule for each radius: an output whose size no longer matches is closed
   * and replaced.
   */
  private static void ensureOutput(int w, int h, int radius) {
    var existing = BLURRED.get(radius);
    if (
      existing != null &&
      existing.getWidth(0) == w &&
      existing.getHeight(0) == h
    ) return;
    if (existing != null) {
      var view = BLURRED_VIEWS.remove(radius);
      if (view != null) view.close();
      existing.close();
    }
    int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
    var tex = RenderSystem.getDevice().createTexture(
      "aurora glass blur r" + radius, usage, TextureFormat.RGBA8, w, h, 1, 1
    );
    BLURRED.put(radius, tex);
    BLURRED_VIEWS.put(radius, RenderSystem.getDevice().createTextureView(tex));
  }

  /**
   * Fill the std140 Config block: direction and radius, then one Gaussian weight per tap from
   * the center out, each padded to 16 bytes. Weights are normalized with the outer taps counted
   * twice, since each one is mirrored on both sides of the center.
   */
  private static void uploadKernel(GpuBuffer target, float dx, float dy, int radius) {
    // Clamped to 0..MAX_RADIUS so the weights fit the 49 Config slots. Sigma is a third of the
    // radius, floored at 1e-3 so radius 0 never divides by zero.
    radius = Math.max(0, Math.min(radius, MAX_RADIUS));
    float sigma = Math.max(1e-3f, radius / 3.0f);
    float[] k = new float[radius + 1];

    float sum = 0;
    for (int i = 0; i <= radius; i++) {
      // Worked case, radius 3 and sigma 1: raw weights 1, 0.6065, 0.1353, 0.0111 give sum 1 + 2 *
      // 0.7529 = 2.5058, so the normalized weights are about 0.399, 0.242, 0.054 and 0.0044.
      k[i] = (float) Math.exp(-0.5 * (double) i * i / ((double) sigma * sigma));
      sum += i == 0 ? k[i] : 2.0f * k[i];
    }
    for (int i = 0; i <= radius; i++) k[i] /= sum; // center + mirrored outers now sum to 1
    try (var map = RenderSystem.getDevice().createCommandEncoder().mapBuffer(target, false, true)) {
      var std140 = Std140Builder.intoBuffer(map.data());
      // Header: direction (1,0) for X or (0,1) for Y, the clamped tap count as a float, and
      // padding.
      std140.putVec4(dx, dy, radius, 0.0f);
      // All 49 slots are written, with zeros past the radius, so no weight from an earlier, larger
      // kernel is left in the buffer.
      for (int i = 0; i <= MAX_RADIUS; i++) {
        std140.putFloat(i <= radius ? k[i] : 0.0f);
        std140.align(16); // pad each tap to 16 bytes
      }
    }
  }
}

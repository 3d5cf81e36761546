/*
 * Registers GlassState under the name aurora_glass with a class_11239 renderer whose draw hook is
 * empty.
 */
package dev.weldera.aurora.glass;

import net.minecraft.class_11239;
import net.minecraft.class_11246;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * Hands each glass element to GlassScene for this frame. It draws nothing itself.
 */
public final class GlassElementRenderer extends class_11239<GlassState> {
  public GlassElementRenderer(class_4597.class_4598 vertexConsumers) {
    super(vertexConsumers);
  }

  public Class<GlassState> method_70903() {
    return GlassState.class;
  }

  @Override
  protected void method_70905(GlassState state, class_4587 stack) {}

  protected String method_70906() {
    return "aurora_glass";
  }

  @Override
  public void method_70913(GlassState state, class_11246 states, int windowScaleFactor) {
    // The gui render state and scale factor are ignored, so only the element's own state reaches
    // GlassScene.
    GlassScene.submit(state);
  }
}

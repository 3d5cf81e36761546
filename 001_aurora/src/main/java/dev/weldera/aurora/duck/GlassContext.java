package dev.weldera.aurora.duck;

import net.minecraft.class_11246;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/** Exposes the current gui render state and scissor area. */
public interface GlassContext {
  class_11246 aurora$guiState();

  /**
   * May return null; callers must handle an absent scissor area.
   */
  @Nullable class_8030 aurora$scissor();
}

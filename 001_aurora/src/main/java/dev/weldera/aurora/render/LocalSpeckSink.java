package dev.weldera.aurora.render;

/**
 * Receives motes built in a local model frame: position, size and colour.
 */
public interface LocalSpeckSink {
  /**
   * mx, my and mz are in the model frame with feet at y = 0; argb packs alpha in the top byte.
   */
  void speck(float mx, float my, float mz, float size, int argb);
}

package dev.weldera.aurora.duck;

import net.minecraft.class_1799;

/** Setters for the active item and its use time. */
public interface UseState {
  /**
   * Setters only; this interface gives no way to read either value back.
   */
  void aurora$setActiveItem(class_1799 stack);

  void aurora$setItemUseTime(int ticks);
}

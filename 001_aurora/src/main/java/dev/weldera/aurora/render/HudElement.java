package dev.weldera.aurora.render;

import com.google.gson.JsonObject;

import dev.weldera.aurora.module.DraggableHud;

// not a Module, so it has no enable toggle of its own, just a draggable position for the hud
// layout editor, saved and loaded under its key.
public final class HudElement implements DraggableHud {
  private final String key;
  private int x;
  private int y;
  // what the editor reads through getLastBounds, so the widget should report what it actually
  // drew via setBounds.
  private int[] bounds;

  public HudElement(String key, int defaultX, int defaultY) {
    this.key = key;
    this.x = defaultX;
    this.y = defaultY;
    // the box starts at the default position with zero size until the widget reports what it drew.
    this.bounds = new int[] {defaultX, defaultY, 0, 0};
    rememberHome();
  }

  // records the drawn size at the current position.
  public void setBounds(int w, int h) {
    // captures x and y at call time; a later setHudPos is not reflected until the next setBounds
    // or clearBounds.
    this.bounds = new int[] {x, y, w, h};
  }

  public void clearBounds() {
    this.bounds = new int[] {x, y, 0, 0};
  }

  @Override
  public int getHudX() {
    return x;
  }

  @Override
  public int getHudY() {
    return y;
  }

  @Override
  public void setHudPos(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public String hudKey() {
    // the editor key carries the "element." prefix, while the saved properties use the bare key
    // plus X or Y.
    return "element." + key;
  }

  @Override
  public int[] getLastBounds() {
    return bounds;
  }

  public void write(JsonObject json) {
    json.addProperty(key + "X", x);
    json.addProperty(key + "Y", y);
  }

  /**
   * a missing property leaves that coordinate as it was.
   */
  public void read(JsonObject json) {
    if (json.has(key + "X")) {
      this.x = json.get(key + "X").getAsInt();
    }
    if (json.has(key + "Y")) {
      this.y = json.get(key + "Y").getAsInt();
    }
  }
}

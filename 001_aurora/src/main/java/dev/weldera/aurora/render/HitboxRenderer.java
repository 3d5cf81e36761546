package dev.weldera.aurora.render;

import dev.weldera.aurora.module.modules.DamageTintModule;
import dev.weldera.aurora.module.modules.HitboxesModule;
import dev.weldera.aurora.optimize.CrystalOptimizer;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_11631;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

/**
 * renders the hitboxes module: every entity in the world that the module allows is drawn as a
 * filled and/or outlined box during the world render event, as long as the client's debug
 * hitbox feature check passes.
 */
public final class HitboxRenderer {
  private HitboxRenderer() {}

  // skip anything farther than 128 blocks from the camera, squared for a cheap check.
  private static final double MAX_DISTANCE_SQ = 128.0 * 128.0;

  public static void onWorldRender(WorldRenderContext ctx) {
    class_310 mc = class_310.method_1551();
    class_638 world = mc.field_1687;
    if (world == null || mc.field_1724 == null || mc.field_1773 == null) {
      return;
    }
    HitboxesModule mod = HitboxesModule.get();
    if (mod == null || !mod.isEnabled()) {
      return;
    }

    // nothing is drawn unless the debug hitbox feature check passes.
    if (!mc.field_61504.method_72772(class_11631.field_61581)) {
      return;
    }

    class_4184 camera = mc.field_1773.method_19418();
    class_243 camPos = camera.method_71156();
    float tickProgress = mc.method_61966().method_60637(true);

    for (class_1297 entity : world.method_18112()) {
      if (CrystalOptimizer.isStandIn(entity)) {
        continue;
      }
      drawEntity(ctx, mc, mod, entity, camPos, tickProgress);
    }
  }

  private static void drawEntity(
      WorldRenderContext ctx,
      class_310 mc,
      HitboxesModule mod,
      class_1297 entity,
      class_243 camPos,
      float tickProgress) {
    // your own box is skipped in first person; invisible entities only show when the module
    // allows it.
    boolean self = entity == mc.field_1724;
    if (self && mc.field_1690.method_31044().method_31034()) {
      return;
    }
    if (!self && entity.method_5767() && !mod.showsInvisible()) {
      return;
    }
    HitboxesModule.Kind kind = HitboxesModule.kindOf(entity);
    if (!mod.draws(kind)) {
      return;
    }
    // distance cull on the interpolated position.
    class_243 lerped = entity.method_30950(tickProgress);
    if (lerped.method_1025(camPos) > MAX_DISTANCE_SQ) {
      return;
    }
    // the box is moved first and then scaled about its own centre, so scaling does not shift it.
    class_238 box = scaled(boxOf(entity, lerped, camPos), mod.scale(kind));
    int fill = mod.fillArgb(kind, entity);
    DamageTintModule tint = DamageTintModule.get();
    // players that were just hurt take the damage tint colour, keeping the fill's alpha.
    if (kind == HitboxesModule.Kind.PLAYERS && tint != null
        && tint.flashActive() && entity instanceof class_1309 living
        && living.field_6235 > 0) {
      // a fill of 0x80FFFFFF with tint 0xFFFF0000 becomes 0x80FF0000.
      fill = (fill & 0xFF000000) | (tint.flashColorArgb() & 0xFFFFFF);
    }
    if (mod.fills(kind)) {
      BoxRenderer.filled(ctx, box, fill, fill);
    }
    if (mod.outlines(kind)) {
      int line = mod.lineArgb(kind, entity);
      BoxRenderer.outline(ctx, box, line, line, mod.lineWidth(kind));
    }
  }

  // the entity's bounding box moved to its interpolated position, then made relative to the
  // camera.
  private static class_238 boxOf(class_1297 entity, class_243 lerped, class_243 camPos) {
    // the box is offset by the gap between the interpolated position and method_73189(), then by
    // minus the camera position, so BoxRenderer gets camera-relative coordinates.
    class_243 drift = lerped.method_1020(entity.method_73189());
    return entity.method_5829().method_997(drift)
        .method_989(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);
  }

  // scales the box about its own centre; a scale of 1 returns it unchanged.
  private static class_238 scaled(class_238 box, double scale) {
    // an exact 1.0 skips the rebuild and returns the same box.
    if (scale == 1.0) {
      return box;
    }
    double cx = (box.field_1323 + box.field_1320) / 2.0;
    double cy = (box.field_1322 + box.field_1325) / 2.0;
    double cz = (box.field_1321 + box.field_1324) / 2.0;
    // width 0.6 at scale 1.5 gives half-extent 0.45, so the box becomes 0.9 wide.
    double hx = (box.field_1320 - box.field_1323) / 2.0 * scale;
    double hy = (box.field_1325 - box.field_1322) / 2.0 * scale;
    double hz = (box.field_1324 - box.field_1321) / 2.0 * scale;
    return new class_238(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
  }
}

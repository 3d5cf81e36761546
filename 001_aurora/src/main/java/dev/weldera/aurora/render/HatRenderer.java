package dev.weldera.aurora.render;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.Hats;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * draws the cosmetic headwear in the world. ring and box hats are built from shaded, outlined
 * prisms; ear hats are drawn as camera-facing pixel motes. every point goes through the head
 * transform, so the hat follows the head's turn, pitch, sneaking and active emote pose.
 */
public final class HatRenderer {
  private HatRenderer() {}

  /**
   * one shared 2048-byte buffer is reused every frame. All players' hats go into it and are
   * flushed together once at the end of the pass.
   */
  private static final class_9799 BUFFER = new class_9799(2048);

  private static final double MAX_DIST = 48.0;

  private static final float SKULL = 0.5f;
  /**
   * TOP works out to 1.0, so the top face keeps its full colour. SKULL is also used as the
   * head-local height where hats sit.
   */
  private static final float TOP = SKULL + 0.5f;

  // each face of a prism gets its own tone, so a hat reads as a solid block instead of a flat
  // slab, with the top lightest.
  private static final float BOTTOM = 0.5f;
  private static final float SIDE = 0.72f;
  private static final float FRONT = 0.86f;
  private static final int FACE_ALPHA = 130;

  // half width of the outline ribbon drawn along each prism edge.
  private static final float WIRE = 0.011f;

  private static final float TILT = 0.22f;

  /** renders the hat on every player in view, reading the cosmetic choice off them. */
  public static void onWorldRender(WorldRenderContext ctx) {
    class_310 mc = class_310.method_1551();
    class_638 world = mc.field_1687;
    if (world == null || mc.field_1773 == null) {
      return;
    }
    class_4184 camera = mc.field_1773.method_19418();
    class_243 camPos = camera.method_71156();
    // partial tick, passed to every interpolated position and angle so hats stay in step with the
    // rendered player.
    float delta = mc.method_61966().method_60637(false);

    // camera right and up axes, used to turn the ear motes toward the viewer.
    Quaternionf rot = camera.method_23767();
    Vector3f right = rot.transform(new Vector3f(1f, 0f, 0f));
    Vector3f up = rot.transform(new Vector3f(0f, 1f, 0f));
    // ticks plus partial tick over 20 gives seconds for the twinkle phase; tick 40 with delta 0.5
    // gives 2.025.
    float time = (world.method_75260() + delta) / 20f;

    class_4597.class_4598 immediate = class_4597.method_22991(BUFFER);
    class_4588 quads = immediate.method_73477(class_12249.method_76023());
    // vertices are given relative to the camera position, so this matrix only carries the view
    // rotation.
    Matrix4f m = ctx.matrices().method_23760().method_23761();
    boolean drew = false;

    for (class_742 p : world.method_18456()) {
      if (p.method_7325() || p.method_5767()) {
        continue;
      }
      // your own hat is skipped in first person.
      if (p == mc.field_1724 && mc.field_1690.method_31044().method_31034()) {
        continue;
      }
      Hats.Hat hat = Hats.get(Cosmetics.hatFor(p.method_5667()));
      if (hat == null) {
        continue;
      }
      class_243 pos = p.method_30950(delta);
      // compared squared to avoid a square root: 48 blocks gives 2304.
      if (pos.method_1025(camPos) > MAX_DIST * MAX_DIST || p.field_6213 > 0) {
        continue;
      }
      Head head =
          new Head(
              PlayerSpace.matrix(p, delta),
              pos,
              p.method_18276(),
              PlayerSpace.headYaw(p, delta),
              PlayerSpace.headPitch(p, delta),
              Emotes.activePose(p));
      draw(quads, m, camPos, head, hat, right, up, time);
      drew = true;
    }
    // flush only when at least one hat emitted vertices.
    if (drew) {
      immediate.method_22993();
    }
  }

  /**
   * one player's head pose, captured once so every corner of that player's hat maps through the
   * same transform.
   */
  private record Head(
      Matrix4f body,
      class_243 origin,
      boolean sneaking,
      float yaw,
      float pitch,
      float[] emote) {
    class_243 at(float x, float y, float z) {
      return PlayerSpace.fromHead(body, origin, sneaking, emote, yaw, pitch, x, y, z);
    }
  }

  private static void draw(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      Hats.Hat hat,
      Vector3f right,
      Vector3f up,
      float time) {
    // ear hats are motes, not prisms.
    if (hat.kind() == Hats.Kind.Ears) {
      ears(vc, m, cam, h, hat, right, up, time);
      return;
    }
    int inner = hat.inner();
    int outer = hat.outer();
    // any id other than halo or crown falls through to the plain box.
    switch (hat.id()) {
      case "halo" -> {
        // 16 segments of 22.5 degrees. Each segment is a box from the inner point at 0.26 to the
        // outer point at 0.30, 0.04 tall at y 0.8, with colours alternating.
        int seg = 16;
        float rad = 0.30f;
        float y = SKULL + 0.30f;
        for (int i = 0; i < seg; i++) {
          double t0 = (double) i / seg * Math.PI * 2.0;
          double t1 = (double) (i + 1) / seg * Math.PI * 2.0;
          float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
          float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
          prism(
              vc,
              m,
              cam,
              h,
              c0 * (rad - 0.04f),
              s0 * (rad - 0.04f),
              c1 * rad,
              s1 * rad,
              y,
              c0 * (rad - 0.04f),
              s0 * (rad - 0.04f),
              c1 * rad,
              s1 * rad,
              y + 0.04f,
              (i % 2 == 0) ? inner : outer);
        }
      }
      case "crown" -> {
        // 12 segments of 30 degrees form a 0.05 tall band from y 0.48.
        int seg = 12;
        float rad = 0.27f;
        float y = SKULL - 0.02f;
        for (int i = 0; i < seg; i++) {
          double t0 = (double) i / seg * Math.PI * 2.0;
          double t1 = (double) (i + 1) / seg * Math.PI * 2.0;
          float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
          float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
          prism(
              vc,
              m,
              cam,
              h,
              c0 * (rad - 0.035f),
              s0 * (rad - 0.035f),
              c1 * rad,
              s1 * rad,
              y,
              c0 * (rad - 0.035f),
              s0 * (rad - 0.035f),
              c1 * rad,
              s1 * rad,
              y + 0.05f,
              (i % 2 == 0) ? inner : outer);
          // a tapered spike on every third segment.
          if (i % 3 == 0) {
            // spikes sit at the segment's mid angle on segments 0, 3, 6 and 9. Each tapers from a
            // 0.06 square at the band top to a 0.016 square 0.12 higher.
            float cm = (float) Math.cos((t0 + t1) / 2.0), sm = (float) Math.sin((t0 + t1) / 2.0);
            prism(
                vc,
                m,
                cam,
                h,
                cm * (rad - 0.03f) - 0.03f,
                sm * (rad - 0.03f) - 0.03f,
                cm * (rad - 0.03f) + 0.03f,
                sm * (rad - 0.03f) + 0.03f,
                y + 0.05f,
                cm * rad - 0.008f,
                sm * rad - 0.008f,
                cm * rad + 0.008f,
                sm * rad + 0.008f,
                y + 0.17f,
                outer);
          }
        }
      }
      // a box with half-width 0.26, from y 0.5 up to about 0.66.
      default -> box(vc, m, cam, h, 0.26f, SKULL, 0.26f, 0.65999997f, inner);
    }
  }

  // the ears: a 9x12 character silhouette drawn as camera-facing motes on either side of the head,
  // leaning by the ear's lean angle and curving back as they rise. 'o' pixels take the outer
  // colour only while the head faces the camera.
  private static void ears(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      Hats.Hat hat,
      Vector3f right,
      Vector3f up,
      float time) {
    Hats.EarShape e = hat.ears();
    // art needs at least 12 rows of at least 9 characters each, or charAt and the row index throw.
    String[] art = e.art();
    float halfW = e.width() / 2f;
    // spread moves each ear out from the centre, clamped so a wide ear stays near the head.
    float cx = Math.min(e.spread(), Math.max(0.02f, 0.235f - halfW));
    // lean in degrees becomes a sideways slope per unit of height; 45 degrees gives 1.
    float lean = (float) Math.tan(Math.toRadians(e.lean()));
    float base = 0.465f;
    // mote size from the cell of the 9x12 grid, slightly enlarged so neighbours overlap.
    float cw = e.width() / 9f;
    float ch = e.height() / 12f;
    // width 0.18 and height 0.24 both give 0.02 cells, so the mote is 0.0124.
    float mote = Math.max(cw, ch) * 0.62f;
    // whether the camera is in front of the head, judged by the head's own facing.
    class_243 headAt = h.at(0f, base, 0f);
    class_243 ahead = h.at(0f, base, -1f).method_1020(headAt);
    // a positive dot product of the head's forward vector and the vector to the camera means the
    // camera is in front.
    boolean facing = ahead.method_1026(cam.method_1020(headAt)) > 0.0;
    // side -1 and +1 mirror the same art to the two sides of the head.
    for (int side = -1; side <= 1; side += 2) {
      for (int row = 0; row < 12; row++) {
        String line = art[row];
        // row 0 is the top (t = 1) and row 11 sits at base (t = 0). The back curve grows with t
        // squared, reaching 0.22 × height at the top.
        float t = (11 - row) / 11f;
        float y = base + e.height() * t;
        float z = 0.22f * e.height() * t * t;
        for (int col = 0; col < 9; col++) {
          char c = line.charAt(col);
          if (c == ' ') {
            continue;
          }
          int argb = (c == 'o' && facing) ? hat.outer() : hat.inner();
          // u runs from -1 at column 0 to +1 at column 8, so the grid spans ±halfW around cx.
          float u = (col - 4f) / 4f;
          float x = side * (cx + u * halfW + lean * e.height() * t);
          int a = (argb >>> 24) & 0xff;
          // gentle twinkle per pixel.
          int lit = Math.round(a * twinkle(time, row * 17 + col));
          // motes at alpha 4 or less are dropped; a colour alpha of 4 or lower is always dropped.
          if (lit <= 4) {
            continue;
          }
          class_243 at = h.at(x, y, z);
          Billboard.quad(
              vc,
              m,
              (float) (at.field_1352 - cam.field_1352),
              (float) (at.field_1351 - cam.field_1351),
              (float) (at.field_1350 - cam.field_1350),
              right,
              up,
              mote,
              (argb >>> 16) & 0xff,
              (argb >>> 8) & 0xff,
              argb & 0xff,
              lit);
        }
      }
    }
  }

  /**
   * The ears and halo as free-floating motes for a model preview, built upright in model space
   * with the same sizing the in-world hat uses and emitted through the sink. Ears are always
   * drawn as seen from the front.
   */
  public static void modelPreview(Hats.Hat hat, float time, LocalSpeckSink sink) {
    // a null hat draws nothing. Kinds other than ears and halo also give no preview.
    if (hat == null) {
      return;
    }
    if (hat.kind() == Hats.Kind.Ears) {
      earsModel(hat, time, sink);
      return;
    }
    if (hat.id().equals("halo")) {
      haloModel(hat, time, sink);
    }
  }

  // the ears in model space (feet at y=0), with the same layout as the in-world draw.
  private static void earsModel(Hats.Hat hat, float time, LocalSpeckSink sink) {
    Hats.EarShape e = hat.ears();
    String[] art = e.art();
    float halfW = e.width() / 2f;
    float cx = Math.min(e.spread(), Math.max(0.02f, 0.235f - halfW));
    float lean = (float) Math.tan(Math.toRadians(e.lean()));
    float base = 0.465f;
    float cw = e.width() / 9f;
    float ch = e.height() / 12f;
    float mote = Math.max(cw, ch) * 0.62f;
    for (int side = -1; side <= 1; side += 2) {
      for (int row = 0; row < 12; row++) {
        String line = art[row];
        float t = (11 - row) / 11f;
        float y = base + e.height() * t;
        float z = 0.22f * e.height() * t * t;
        for (int col = 0; col < 9; col++) {
          char c = line.charAt(col);
          if (c == ' ') {
            continue;
          }
          // no facing test here, so 'o' pixels always take the outer colour.
          int argb = (c == 'o') ? hat.outer() : hat.inner();
          float u = (col - 4f) / 4f;
          float x = side * (cx + u * halfW + lean * e.height() * t);
          int lit = Math.round(((argb >>> 24) & 0xff) * twinkle(time, row * 17 + col));
          if (lit <= 4) {
            continue;
          }
          // 1.501 lifts the head-local height into model space. The twinkled alpha replaces the
          // colour's own alpha.
          sink.speck(x, 1.501f + y, z, mote, (lit << 24) | (argb & 0xffffff));
        }
      }
    }
  }

  // the halo as a ring of motes floating above the head in model space.
  private static void haloModel(Hats.Hat hat, float time, LocalSpeckSink sink) {
    int seg = 28;
    float rad = 0.30f;
    // the in-world halo height of 0.8 plus the same 1.501 lift; the ring has 28 motes against the
    // 16 segments drawn in world.
    float y = 2.3009999f;
    for (int i = 0; i < seg; i++) {
      double t = (double) i / seg * Math.PI * 2.0;
      int argb = (i % 2 == 0) ? hat.inner() : hat.outer();
      int lit = Math.round(((argb >>> 24) & 0xff) * twinkle(time, i * 13));
      if (lit <= 4) {
        continue;
      }
      sink.speck(
          (float) Math.cos(t) * rad,
          y,
          (float) Math.sin(t) * rad,
          0.07f,
          (lit << 24) | (argb & 0xffffff));
    }
  }

  private static float twinkle(float time, int seed) {
    // ranges 0.6 to 1.0 with a period of about 2.42 seconds (2π / 2.6). Each seed shifts the phase
    // by 1.7 radians per unit.
    return 0.8f + 0.2f * (float) Math.sin(time * 2.6f + seed * 1.7f);
  }

  // a box centred on the head axis.
  private static void box(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      float rx,
      float y0,
      float rz,
      float y1,
      int argb) {
    prism(vc, m, cam, h, -rx, -rz, rx, rz, y0, -rx, -rz, rx, rz, y1, argb);
  }

  // an axis-aligned box with arbitrary corners.
  private static void box3(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      float x0,
      float y0,
      float z0,
      float x1,
      float y1,
      float z1,
      int argb) {
    // arguments are reordered into prism's x, z corner order, with the same rectangle at both
    // heights.
    prism(vc, m, cam, h, x0, z0, x1, z1, y0, x0, z0, x1, z1, y1, argb);
  }

  // a bottom rectangle (bx*, bz* at by) lofted to a top rectangle (tx*, tz* at ty), outlined.
  private static void prism(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      float bx0,
      float bz0,
      float bx1,
      float bz1,
      float by,
      float tx0,
      float tz0,
      float tx1,
      float tz1,
      float ty,
      int argb) {
    // the outline is on by default.
    prism(vc, m, cam, h, bx0, bz0, bx1, bz1, by, tx0, tz0, tx1, tz1, ty, argb, true);
  }

  private static void prism(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      float bx0,
      float bz0,
      float bx1,
      float bz1,
      float by,
      float tx0,
      float tz0,
      float tx1,
      float tz1,
      float ty,
      int argb,
      boolean wireOn) {
    // all eight corners go through the head transform, so a lofted prism can taper like the crown
    // spikes.
    class_243 b00 = h.at(bx0, by, bz0), b10 = h.at(bx1, by, bz0);
    class_243 b11 = h.at(bx1, by, bz1), b01 = h.at(bx0, by, bz1);
    class_243 t00 = h.at(tx0, ty, tz0), t10 = h.at(tx1, ty, tz0);
    class_243 t11 = h.at(tx1, ty, tz1), t01 = h.at(tx0, ty, tz1);

    // a fully opaque colour is washed to FACE_ALPHA so the skull shows through; a colour that
    // already carries its own alpha is kept as it is.
    int wash = (((argb >>> 24) & 0xff) < 0xff) ? argb : ((argb & 0x00ffffff) | (FACE_ALPHA << 24));
    // both side pairs share one tone, so a box lit from any turn looks the same.
    face(vc, m, cam, t00, t10, t11, t01, wash, TOP);
    face(vc, m, cam, b01, b11, b10, b00, wash, BOTTOM);
    face(vc, m, cam, b00, b10, t10, t00, wash, FRONT);
    face(vc, m, cam, b11, b01, t01, t11, wash, FRONT);
    face(vc, m, cam, b01, b00, t00, t01, wash, SIDE);
    face(vc, m, cam, b10, b11, t11, t10, wash, SIDE);

    if (!wireOn) {
      return;
    }
    // the outline always uses the full rgb at full alpha and is not shaded.
    int wire = (argb & 0x00ffffff) | 0xff000000;
    // the twelve edges as opaque camera-facing ribbons.
    edge(vc, m, cam, b00, b10, wire);
    edge(vc, m, cam, b10, b11, wire);
    edge(vc, m, cam, b11, b01, wire);
    edge(vc, m, cam, b01, b00, wire);
    edge(vc, m, cam, t00, t10, wire);
    edge(vc, m, cam, t10, t11, wire);
    edge(vc, m, cam, t11, t01, wire);
    edge(vc, m, cam, t01, t00, wire);
    edge(vc, m, cam, b00, t00, wire);
    edge(vc, m, cam, b10, t10, wire);
    edge(vc, m, cam, b11, t11, wire);
    edge(vc, m, cam, b01, t01, wire);
  }

  // an edge between world points `a` and `b` as a thin ribbon, widened by WIRE on each side
  // perpendicular to both the edge and the line of sight, so it keeps its width from any angle.
  // degenerate edges and edges seen end-on are skipped.
  private static void edge(
      class_4588 vc, Matrix4f m, class_243 cam, class_243 a, class_243 b, int argb) {
    class_243 dir = b.method_1020(a);
    // squared length below 1e-9 means the edge is shorter than about 3e-5.
    if (dir.method_1027() < 1.0e-9) {
      return;
    }
    class_243 view = a.method_1020(cam);
    // the cross product is perpendicular to both the edge and the view ray. It vanishes when the
    // edge points at the camera.
    class_243 side = dir.method_1036(view);
    if (side.method_1027() < 1.0e-12) {
      return;
    }
    // normalised then scaled, so the ribbon is 2 × WIRE = 0.022 wide.
    side = side.method_1029().method_1021(WIRE);
    face(vc, m, cam, a.method_1020(side), b.method_1020(side), b.method_1019(side), a.method_1019(side), argb, 1.0f);
  }

  // one quad in world space, its rgb darkened by `shade` and alpha kept. emitted in both windings
  // so it shows from either side.
  private static void face(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      class_243 a,
      class_243 b,
      class_243 c,
      class_243 d,
      int argb,
      float shade) {
    int al = (argb >>> 24) & 0xff;
    // only rgb is shaded; shade 0.5 turns 200 into 100 and leaves alpha as it is.
    int r = Math.round(((argb >>> 16) & 0xff) * shade);
    int g = Math.round(((argb >>> 8) & 0xff) * shade);
    int bl = Math.round((argb & 0xff) * shade);
    class_243[] p = {a, b, c, d};
    // eight vertices per quad: forward, then reversed.
    for (int wind = 0; wind < 2; wind++) {
      for (int i = 0; i < 4; i++) {
        class_243 v = p[(wind == 0) ? i : (3 - i)];
        vc.method_22918(
                m, (float) (v.field_1352 - cam.field_1352),
                (float) (v.field_1351 - cam.field_1351),
                (float) (v.field_1350 - cam.field_1350))
            .method_1336(r, g, bl, al);
      }
    }
  }

  // one quad from four head-local corners, mapped through the head transform.
  private static void quadFace(
      class_4588 vc,
      Matrix4f m,
      class_243 cam,
      Head h,
      float ax,
      float ay,
      float az,
      float bx,
      float by,
      float bz,
      float cx,
      float cy,
      float cz,
      float dx,
      float dy,
      float dz,
      int argb,
      float shade) {
    face(
        vc,
        m,
        cam,
        h.at(ax, ay, az),
        h.at(bx, by, bz),
        h.at(cx, cy, cz),
        h.at(dx, dy, dz),
        argb,
        shade);
  }
}

package dev.weldera.aurora.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spawns bursts of world-anchored particles and draws them each frame as camera-facing
 * quads (see {@link Billboard}); the same effects can also be drawn flat as previews.
 *
 * <p>Particle motion is analytic — position = origin + velocity·t with one downward
 * acceleration — so a burst needs no per-tick simulation, only a birth time.
 */
public final class KillEffectRenderer {

    // ---------------------------------------------------------------- configuration

    /** Effect id -> the shape it is drawn as. */
    private static final Map<String,String> ALIAS = new ConcurrentHashMap<>();
    /** Custom-builder params ([count,speed,spread,gravity,size,life]) by effect id. */
    private static final Map<String,float[]> PARAMS = new ConcurrentHashMap<>();

    /** Replace the synced custom-builder params for an effect. */
    public static void params(String id, float[] p) {
        // Null ids or arrays are ignored. The array is read by index 0 to 5 in build, in the order
        // count, speed, spread, gravity, size, life, so it must hold at least six values.
        if (id == null || p == null) return;
        PARAMS.put(id, p);
        PREVIEWS.clear();
    }

    /** Drop all synced custom params. */
    public static void clearParams() { PARAMS.clear(); PREVIEWS.clear(); }

    /** Make an effect draw with another shape. */
    public static void alias(String id, String shape) {
        // A null or empty shape leaves any existing alias unchanged.
        if (id == null || shape == null || shape.isEmpty()) return;
        ALIAS.put(id, shape);
        PREVIEWS.clear();
    }

    /** The shape set for an effect, or the effect itself when none is set. */
    public static String shapeOf(String id) { return aliasOf(id); }

    /** The synced custom-builder params for an effect, or null when unset. */
    public static float[] paramsOf(String id) { return PARAMS.get(id); }

    /**
     * With no alias the id itself is the shape, so every built-in effect works without an entry.
     */
    private static String aliasOf(String id) { return ALIAS.getOrDefault(id, id); }

    private KillEffectRenderer() {}

    private static final class_9799 BUFFER = new class_9799(4096);

    /** World-space pull of gravity-affected specks, in blocks/s². */
    private static final float GRAVITY = 9f;

    /**
     * Gravity is per speck in blocks/s² and is subtracted as 0.5·g·t², so a negative value makes
     * the speck rise.
     */
    private record Speck(class_243 origin, class_243 velocity, float size, int argb, float lifeSec,
                         float gravity) {}

    /**
     * lifeSec is the burst's retirement time, capped at MAX_LIFE even if a speck would live
     * longer.
     */
    private record Burst(List<Speck> specks, long startMs, float lifeSec) {}

    /** Receives one preview speck: position, half-size and colour. */
    public interface PreviewSink {
        void speck(float x, float y, float size, int argb);
    }

    private static final List<Burst> BURSTS = new ArrayList<>();

    // ---------------------------------------------------------------- spawning

    /** Most bursts kept alive at once. */
    private static final int MAX_BURSTS = 8;
    /** The longest a single burst's particles are drawn before the slot is reclaimed. */
    private static final float MAX_LIFE = 3f;

    /** Spawn a burst for an effect id at a world position. */
    public static void spawn(String effectId, int argb, class_243 at) {
        spawn(effectId, argb, at, 1f);
    }

    /** {@link #spawn}, scaled by {@code power} (clamped to 0.2–3) for effects that use it. */
    public static void spawn(String effectId, int argb, class_243 at, float power) {
        spawn(effectId, argb, 0, at, power);
    }

    /** The {@link #spawn(String, int, class_243, float)} path with an optional two-tone {@code accent}
     *  (rgb, 0 = the effect's own accent, if any). */
    public static void spawn(String effectId, int argb, int accent, class_243 at, float power) {
        // For example, 5 becomes 3 and 0 becomes 0.2. Only the mace shapes read power, and at 0.2
        // their smallest count, round(9 × 0.2), is still 2.
        power = Math.max(0.2f, Math.min(3f, power));
        List<Speck> specks = build(effectId, argb, at, power, new Random());
        // A caller's accent gets a forced opaque alpha, so a plain rgb value works. Zero falls
        // back to the per-effect palette, which is looked up by the effect id, not its alias.
        twoTone(specks, argb, accent != 0 ? (0xFF000000 | accent) : accentOf(effectId));
        // twoTone already returns early on an empty list, so an empty build adds no burst and
        // evicts nothing.
        if (specks.isEmpty()) return;
        float life = 0f;
        for (Speck s : specks) life = Math.max(life, s.lifeSec());
        synchronized (BURSTS) {
            // Bounded: drop the oldest bursts first.
            while (BURSTS.size() >= MAX_BURSTS) BURSTS.remove(0);
            // New bursts go to the end, so remove(0) above always evicts the oldest.
            BURSTS.add(new Burst(specks, System.currentTimeMillis(), Math.min(life, MAX_LIFE)));
        }
    }

    /** Drop every in-flight burst. */
    public static void clear() {
        synchronized (BURSTS) { BURSTS.clear(); }
    }

    // ---------------------------------------------------------------- TWO-TONE: accent palette.

    /** Per-effect accent colours for the two-tone blend. Effects with no entry stay one colour. */
    private static final Map<String,Integer> ACCENTS = Map.ofEntries(
        Map.entry("lightning",    0xFFFFFFFF),
        Map.entry("soul",         0xFFCFF6FF),
        Map.entry("void",         0xFF1B1030),
        Map.entry("totem",        0xFFE8FF9A),
        Map.entry("nova",         0xFFFF6A2A),
        Map.entry("rain",         0xFFDCF4FF),
        Map.entry("spiral",       0xFF4BE0FF),
        Map.entry("fountain",     0xFFFFF0A8),
        Map.entry("shatter",      0xFF6AA8FF),
        Map.entry("pulse",        0xFFB794F6),
        Map.entry("ash",          0xFF3A3630),
        Map.entry("starfall",     0xFFFFA83C),
        Map.entry("riptide",      0xFF1B5FA8),
        // maces
        Map.entry("mace_slam",      0xFFFF9A3C),
        Map.entry("mace_quake",     0xFF6B4A2A),
        Map.entry("mace_thunder",   0xFFFFFFFF),
        Map.entry("mace_crater",    0xFF5E4A32),
        Map.entry("mace_nova",      0xFF4BE0FF),
        Map.entry("mace_meteor",    0xFFFFE08A),
        Map.entry("mace_frostbite", 0xFF4FA8FF),
        Map.entry("mace_rupture",   0xFFFF4BA8),
        Map.entry("mace_spikes",    0xFF4A5568),
        Map.entry("mace_vortex",    0xFFCFF6FF),
        Map.entry("mace_bloom",     0xFFFFE1B0),
        Map.entry("mace_starburst", 0xFFFF6A2A),
        Map.entry("mace_abyss",     0xFFB794F6)
    );
    /** How far depth shifts a speck up the screen in previews. */
    private static final float PREVIEW_TILT = 0.45f;

    /**
     * Zero means "no accent", which twoTone treats as leave the colours alone.
     */
    private static int accentOf(String id) { return ACCENTS.getOrDefault(id, 0); }

    /** Re-tone {@code specks} toward the accent: the faster a speck, the closer it gets to the accent. */
    private static void twoTone(List<Speck> specks, int argb, int accent) {
        if (accent == 0 || specks.isEmpty()) return;
        // Starting above zero keeps the division below finite when every speck is motionless.
        double fastest = 0.001;
        for (Speck s : specks) fastest = Math.max(fastest, s.velocity().method_1033());
        for (int i = 0; i < specks.size(); i++) {
            Speck s = specks.get(i);
            if (s.argb() != argb) continue; // specks in their own colour are left alone
            // The ratio is in 0 to 1, so the fastest speck takes the full accent and a still one
            // keeps the base colour.
            float t = (float) Math.min(1.0, s.velocity().method_1033() / fastest);
            specks.set(i, new Speck(s.origin(), s.velocity(), s.size(),
                    blend(argb, accent, t), s.lifeSec(), s.gravity()));
        }
    }

    /**
     * Alpha always comes from a. Each channel is rounded linearly, so black to white at t = 0.5
     * gives 127.5, which rounds to 128.
     */
    private static int blend(int a, int b, float t) {
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        return (a & 0xFF000000)
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Every shape builds a fresh list, and preview caching relies on the same id and Random seed
     * producing the same specks.
     */
    private static List<Speck> build(String id, int argb, class_243 at, float p, Random r) {
        List<Speck> out = new ArrayList<>();
        class_243 base = at.method_1031(0, 1.0, 0); // most bursts start at chest height
        switch (aliasOf(id)) {
            case "custom" -> { // user-tuned spray from the synced params
                // Params are looked up by the effect id, not the alias, so an effect aliased to
                // "custom" uses its own synced values. Power is not applied here.
                float[] v = PARAMS.getOrDefault(id, new float[]{60, 4, 1, 0, 0.07f, 0.9f});
                // The count is truncated, then clamped, so 60.9 becomes 60, 0 becomes 1 and 1000
                // becomes 400.
                int cnt = Math.max(1, Math.min(400, (int) v[0]));
                for (int i = 0; i < cnt; i++) {
                    class_243 sphere = dir(r, 1.0).method_1029();
                    // spread 1 = full sphere, 0 = straight upward jet.
                    class_243 d = new class_243(sphere.field_1352 * v[2],
                            Math.abs(sphere.field_1351) * (1 - v[2]) + sphere.field_1351 * v[2],
                            sphere.field_1350 * v[2]);
                    // With spread 0 and a near-horizontal draw, the mixed vector can collapse to
                    // zero. Normalising that would fail, so it falls back to straight up.
                    if (d.method_1027() < 1e-6) d = new class_243(0, 1, 0);
                    // The speed, size and life params apply directly, and v[3] is raw gravity, not
                    // a multiple of GRAVITY.
                    out.add(new Speck(base, d.method_1029().method_1021(v[1]), v[4], argb, v[5], v[3]));
                }
            }
            case "lightning" -> {
                // 26 specks 0.16 apart make a column about 4 blocks tall starting at the feet.
                for (int i = 0; i < 26; i++) out.add(new Speck(at.method_1031(rnd(r, 0.12), i * 0.16, rnd(r, 0.12)),
                        new class_243(0, 0.4, 0), 0.10f, argb, 0.45f, 0));
                for (int i = 0; i < 40; i++) out.add(new Speck(base, dir(r, 5.0), 0.05f, argb, 0.7f, GRAVITY));
            }
            case "soul" -> {
                for (int i = 0; i < 34; i++) out.add(new Speck(
                        at.method_1031(rnd(r, 0.4), 0.2 + r.nextDouble() * 0.4, rnd(r, 0.4)),
                        new class_243(rnd(r, 0.3), 1.1 + r.nextDouble() * 0.5, rnd(r, 0.3)),
                        0.09f, argb, 1.6f, -1f)); // negative gravity = rising
            }
            case "void" -> {
                for (int i = 0; i < 50; i++) {
                    class_243 spawn = dir(r, 1.0).method_1029().method_1021(1.4);
                    // The speck starts 1.4 out and moves inward at 1.3 times that offset, about
                    // 1.82 blocks/s. It reaches the centre at about 0.77 s and passes through
                    // before its 1.1 s life ends.
                    out.add(new Speck(base.method_1019(spawn), spawn.method_1021(-1.3), 0.08f, argb, 1.1f, 0));
                }
            }
            case "infinite_void" -> {
                // Three layers around the centre plus a rising spine.
                int radiant = 0xFFEAF2FF, deep = 0xFF4A2E8C;
                // (1) outward burst from near the centre.
                for (int i = 0; i < 84; i++) {
                    // Layer 1 starts 0.35 out from the centre and moves outward at 4.6.
                    class_243 n = dir(r, 1.0).method_1029();
                    out.add(new Speck(base.method_1019(n.method_1021(0.35)), n.method_1021(4.6), 0.085f, argb, 1.5f, 0f));
                }
                // (2) bright motes that drift slowly and linger
                for (int i = 0; i < 72; i++) {
                    // Layer 2 spawns 0.5 to 3 out and drifts at 6% of that distance, so the
                    // farthest motes move fastest.
                    class_243 n = dir(r, 1.0).method_1029().method_1021(0.5 + r.nextDouble() * 2.5);
                    out.add(new Speck(base.method_1019(n), n.method_1021(0.06), 0.05f, radiant, 2.9f, 0f));
                }
                // (3) deep-coloured motes starting far out and drawing inward.
                for (int i = 0; i < 48; i++) {
                    // Layer 3 moves inward at 4.4 blocks/s, crosses the centre at about 1.25 s and
                    // carries on out the far side before its 1.7 s life ends.
                    class_243 n = dir(r, 1.0).method_1029().method_1021(5.5);
                    out.add(new Speck(base.method_1019(n), n.method_1021(-0.8), 0.07f, deep, 1.7f, 0f));
                }
                // the spine: a slow rising column of bright motes
                for (int i = 0; i < 28; i++) {
                    out.add(new Speck(at.method_1031(rnd(r, 0.08), i * 0.24, rnd(r, 0.08)),
                            new class_243(0, 0.2, 0), 0.095f, radiant, 2.4f, 0f));
                }
            }
            case "totem" -> {
                for (int i = 0; i < 58; i++) {
                    double a = r.nextDouble() * Math.PI * 2, sp = 1.2 + r.nextDouble() * 1.6;
                    out.add(new Speck(at.method_1031(rnd(r, 0.3), 0.3 + r.nextDouble() * 0.6, rnd(r, 0.3)),
                            new class_243(Math.cos(a) * sp, 1.8 + r.nextDouble() * 1.2, Math.sin(a) * sp),
                            0.07f, argb, 1.7f, GRAVITY * 0.45f));
                }
            }
            case "nova" -> {
                for (int i = 0; i < 70; i++) out.add(new Speck(base, dir(r, 1.0).method_1029().method_1021(4.2),
                        0.07f, argb, 0.9f, 0));
            }
            case "rain" -> {
                for (int i = 0; i < 50; i++) out.add(new Speck(
                        at.method_1031(rnd(r, 2.2), 3.0 + r.nextDouble() * 1.2, rnd(r, 2.2)),
                        new class_243(0, -0.6, 0), 0.06f, argb, 1.8f, GRAVITY * 0.6f));
            }
            case "spiral" -> {
                for (int i = 0; i < 60; i++) {
                    // A step of 0.5 rad over 60 specks is about 4.8 turns, rising 0.05 per speck
                    // to nearly 3 blocks.
                    double a = i * 0.5, rad = 0.7;
                    out.add(new Speck(at.method_1031(Math.cos(a) * rad, i * 0.05, Math.sin(a) * rad),
                            new class_243(Math.cos(a) * 0.8, 1.2, Math.sin(a) * 0.8), 0.07f, argb, 1.3f, 0.2f * GRAVITY));
                }
            }
            case "fountain" -> {
                for (int i = 0; i < 55; i++) out.add(new Speck(base,
                        new class_243(rnd(r, 1.1), 3.2 + r.nextDouble() * 1.4, rnd(r, 1.1)),
                        0.07f, argb, 1.6f, GRAVITY));
            }
            case "shatter" -> {
                for (int i = 0; i < 24; i++) out.add(new Speck(base, dir(r, 4.5), 0.14f, argb, 0.7f, GRAVITY * 1.2f));
            }
            case "pulse" -> { // three rings expanding at ground level
                for (int ring = 0; ring < 3; ring++) {
                    // Ring speeds are 2.2, 3.5 and 4.8, each ring 0.1 higher than the last.
                    double s = 2.2 + ring * 1.3;
                    for (int i = 0; i < 30; i++) {
                        double a = i / 30.0 * Math.PI * 2;
                        out.add(new Speck(at.method_1031(0, 0.15 + ring * 0.10, 0),
                                new class_243(Math.cos(a) * s, 0.02, Math.sin(a) * s), 0.06f, argb, 1.0f, 0));
                    }
                }
            }
            case "ash" -> { // slow, long-lived drifting flecks
                for (int i = 0; i < 60; i++) out.add(new Speck(
                        base.method_1031(rnd(r, 0.8), rnd(r, 0.8), rnd(r, 0.8)),
                        dir(r, 0.5), 0.05f, argb, 2.4f, GRAVITY * 0.06f));
            }
            case "lantern" -> { // slow rising lights plus a small spark spray
                for (int i = 0; i < 22; i++) out.add(new Speck(
                        at.method_1031(rnd(r, 0.55), 0.15 + r.nextDouble() * 0.3, rnd(r, 0.55)),
                        new class_243(rnd(r, 0.12), 0.55 + r.nextDouble() * 0.35, rnd(r, 0.12)),
                        0.11f, argb, 2.6f, -0.35f));
                for (int i = 0; i < 16; i++) out.add(new Speck(base, dir(r, 1.6), 0.05f,
                        argb, 0.9f, GRAVITY * 0.7f));
            }
            case "fracture" -> { // three expanding rings at rising heights
                for (int ring = 0; ring < 3; ring++) {
                    double y = 0.35 + ring * 0.55, s = 5.5 - ring * 1.1;
                    // Ring counts are 26, 22 and 18, at speeds 5.5, 4.4 and 3.3, with lives 0.7,
                    // 0.85 and 1.0 s.
                    int n = 26 - ring * 4;
                    for (int i = 0; i < n; i++) {
                        double a = (double) i / n * Math.PI * 2 + ring * 0.4;
                        out.add(new Speck(at.method_1031(0, y, 0),
                                new class_243(Math.cos(a) * s, 0.05, Math.sin(a) * s),
                                0.075f, argb, 0.7f + ring * 0.15f, GRAVITY * 0.25f));
                    }
                }
            }
            case "starfall" -> { // meteors streaking down-angle onto the target
                for (int i = 0; i < 40; i++) {
                    class_243 h = dir(r, 1.0).method_1029().method_1021(2.6);
                    out.add(new Speck(at.method_1031(h.field_1352, 3.2, h.field_1350),
                            new class_243(-h.field_1352 * 0.7, -1.4, -h.field_1350 * 0.7), 0.08f, argb, 1.7f, GRAVITY * 0.4f));
                }
            }
            case "riptide" -> { // a fast, low ring
                for (int i = 0; i < 64; i++) {
                    double a = i / 64.0 * Math.PI * 2, s = 3.0 + r.nextDouble() * 2.5;
                    out.add(new Speck(at.method_1031(0, 0.08, 0),
                            new class_243(Math.cos(a) * s, 0.15, Math.sin(a) * s), 0.05f, argb, 1.2f, GRAVITY * 0.1f));
                }
            }
            case "mace_meteor" -> { // debris thrown up from the feet
                // Count, spread, speed and size all scale with power, so the burst grows in
                // several ways at once.
                int n = Math.round(40 * p);
                for (int i = 0; i < n; i++) out.add(new Speck(at.method_1031(rnd(r, 0.4), 0.05, rnd(r, 0.4)),
                        new class_243(rnd(r, 1.6 * p), (2.6 + r.nextDouble() * 1.6) * p, rnd(r, 1.6 * p)),
                        0.10f * p, argb, 1.4f, GRAVITY));
            }
            case "mace_frostbite" -> { // a slow spread of shards around the strike point
                int n = Math.round(52 * p);
                for (int i = 0; i < n; i++) out.add(new Speck(
                        at.method_1031(rnd(r, 1.0 * p), 0.1 + r.nextDouble() * 0.5, rnd(r, 1.0 * p)),
                        dir(r, 1.1 * p), 0.06f, argb, 2.0f, GRAVITY * 0.05f));
            }
            case "mace_rupture" -> { // four jets along the axes
                int per = Math.round(14 * p);
                double[][] arms = {{1,0},{-1,0},{0,1},{0,-1}};
                for (double[] arm : arms) for (int i = 0; i < per; i++) {
                    double s = (1.5 + i * 0.35) * p;
                    out.add(new Speck(at.method_1031(0, 0.06, 0),
                            new class_243(arm[0] * s, 0.5 + r.nextDouble() * 0.6, arm[1] * s),
                            0.08f * p, argb, 1.0f, GRAVITY * 0.7f));
                }
            }
            case "mace_spikes" -> { // a ring of rising spikes around the feet
                int spikes = Math.round(9 * p);
                double hSpan = 1.1 * p;
                for (int s = 0; s < spikes; s++) {
                    double a = (double) s / spikes * Math.PI * 2;
                    double bx = Math.cos(a) * hSpan, bz = Math.sin(a) * hSpan;
                    for (int i = 0; i < 8; i++) out.add(new Speck(
                            at.method_1031(bx, 0.05 + i * 0.13, bz), new class_243(bx * 0.15, 2.2 * p - i * 0.12, bz * 0.15),
                            0.09f * p, argb, 0.7f, GRAVITY * 0.5f));
                }
            }
            case "mace_vortex" -> { // a rising swirl that narrows with height
                int n = Math.round(64 * p);
                for (int i = 0; i < n; i++) {
                    double a = i * 0.62, h = (double) i / n;
                    // The radius shrinks to a quarter of 1.4p at the top of the swirl.
                    double rad = 1.4 * p * (1.0 - h * 0.75);
                    // Velocity is a tangential swirl of 2.6p plus an inward pull proportional to
                    // the radius, which narrows the swirl as it climbs.
                    out.add(new Speck(at.method_1031(Math.cos(a) * rad, 0.05 + h * 0.5, Math.sin(a) * rad),
                            new class_243(-Math.sin(a) * 2.6 * p - Math.cos(a) * rad * 1.6,
                                    (1.6 + h * 1.8) * p,
                                    Math.cos(a) * 2.6 * p - Math.sin(a) * rad * 1.6),
                            0.06f * p, argb, 1.2f, 0f));
                }
            }
            case "mace_bloom" -> { // six petals arcing up and out
                for (int petal = 0; petal < 6; petal++) {
                    double a = petal / 6.0 * Math.PI * 2;
                    int n = Math.round(11 * p);
                    for (int i = 0; i < n; i++) {
                        // t runs from 1/n to 1, so outer specks travel farther out and rise less,
                        // from 1.9p down to 1.0p.
                        double t = (i + 1) / (double) n;
                        double s = 2.8 * p * t;
                        out.add(new Speck(at.method_1031(0, 0.15, 0),
                                new class_243(Math.cos(a) * s, (1.9 - t * 0.9) * p, Math.sin(a) * s),
                                0.08f * p, argb, 1.3f, GRAVITY * 0.85f));
                    }
                }
            }
            case "mace_starburst" -> { // eight flat rays
                for (int arm = 0; arm < 8; arm++) {
                    double a = arm / 8.0 * Math.PI * 2;
                    int n = Math.round(12 * p);
                    for (int i = 0; i < n; i++) {
                        double s = (1.2 + i * 0.42) * p;
                        out.add(new Speck(at.method_1031(0, 0.07, 0),
                                new class_243(Math.cos(a) * s, 0.18, Math.sin(a) * s),
                                0.07f * p, argb, 0.95f, GRAVITY * 0.12f));
                    }
                }
            }
            case "mace_abyss" -> { // motes start out at range and draw inward and down
                int n = Math.round(56 * p);
                for (int i = 0; i < n; i++) {
                    class_243 spot = dir(r, 1.0).method_1029().method_1021(2.2 * p);
                    out.add(new Speck(at.method_1031(spot.field_1352, 0.9 + r.nextDouble() * 0.8, spot.field_1350),
                            new class_243(-spot.field_1352 * 1.5, -0.9, -spot.field_1350 * 1.5),
                            0.08f * p, argb, 1.3f, GRAVITY * 0.3f));
                }
            }
            case "mace_slam" -> { // one fast ring at ground level
                int n = Math.round(60 * p);
                for (int i = 0; i < n; i++) {
                    double a = (double) i / n * Math.PI * 2;
                    double s = 5.0 * p;
                    out.add(new Speck(at.method_1031(0, 0.08, 0), new class_243(Math.cos(a) * s, 0.6, Math.sin(a) * s),
                            0.09f * p, argb, 0.75f, GRAVITY * 0.8f));
                }
            }
            case "mace_quake" -> { // debris kicked up and outward
                int n = Math.round(46 * p);
                for (int i = 0; i < n; i++) {
                    class_243 v = dir(r, 3.0 * p);
                    out.add(new Speck(at.method_1031(rnd(r, 0.6), 0.05, rnd(r, 0.6)),
                            new class_243(v.field_1352 * 0.7, Math.abs(v.field_1351) * 1.4 + 1.5, v.field_1350 * 0.7),
                            0.10f * p, argb, 1.2f, GRAVITY));
                }
            }
            case "mace_thunder" -> { // a short-lived column, then a spark spray
                int col = Math.round(30 * p);
                for (int i = 0; i < col; i++) out.add(new Speck(at.method_1031(rnd(r, 0.14), i * 0.18, rnd(r, 0.14)),
                        new class_243(0, 0.5, 0), 0.11f, argb, 0.4f, 0f));
                for (int i = 0; i < Math.round(36 * p); i++) out.add(new Speck(at.method_1031(0, 0.1, 0),
                        dir(r, 5.5 * p), 0.055f, argb, 0.65f, GRAVITY));
            }
            case "mace_crater" -> { // a low radial debris spray
                int n = Math.round(64 * p);
                for (int i = 0; i < n; i++) {
                    double a = r.nextDouble() * Math.PI * 2, s = (1.5 + r.nextDouble() * 3.0) * p;
                    out.add(new Speck(at.method_1031(rnd(r, 0.3), 0.05, rnd(r, 0.3)),
                            new class_243(Math.cos(a) * s, 0.35 + r.nextDouble() * 0.5, Math.sin(a) * s),
                            0.12f * p, argb, 1.3f, GRAVITY * 0.45f));
                }
            }
            case "mace_nova" -> { // outward spray scaled by power
                for (int i = 0; i < Math.round(70 * p); i++)
                    out.add(new Speck(base, dir(r, 4.5 * p), 0.08f * p, argb, 0.95f, GRAVITY * 0.3f));
            }
            default -> { // fallback: a generic spray
                for (int i = 0; i < 60; i++) out.add(new Speck(base, dir(r, 4.0), 0.08f, argb, 1.2f, GRAVITY * 0.5f));
            }
        }
        return out;
    }

    /**
     * Picks a uniform direction on the sphere with speed 40% to 100% of the given value. The
     * vertical part is biased upward, from −0.35s to +1.05s, so sprays favour up. For example,
     * speed 5 gives s between 2 and 5.
     */
    private static class_243 dir(Random r, double speed) {
        double a = r.nextDouble() * Math.PI * 2, y = r.nextDouble() * 2 - 1;
        double rr = Math.sqrt(1 - y * y);
        double s = speed * (0.4 + r.nextDouble() * 0.6);
        return new class_243(Math.cos(a) * rr * s, y * s * 0.7 + s * 0.35, Math.sin(a) * rr * s);
    }

    /**
     * Uniform in [−spread, spread).
     */
    private static double rnd(Random r, double spread) { return (r.nextDouble() - 0.5) * 2 * spread; }

    // ---------------------------------------------------------------- preview

    /** A cached preview: the specks plus the fit that centres and scales them into ±1. */
    private record Preview(List<Speck> specks, float scale, float midY, float life) {}

    /** Projects a point onto the tilted preview plane. */
    private static float flatY(float y, float z) {
        // For example, y = 1 and z = 2 gives 0.9 − 0.9 = 0, so depth pulls points down the frame.
        return y * 0.9f - z * PREVIEW_TILT;
    }
    /**
     * Keyed by id, colour and accent, so changing any of them builds a separate preview.
     */
    private static final Map<String, Preview> PREVIEWS = new HashMap<>();

    /** Loop length, in seconds, of an effect's preview. */
    public static float previewLife(String id, int argb) {
        // This uses the accent-0 cache entry. The loop length does not depend on the accent, since
        // twoTone only changes colours.
        return previewOf(id, argb, 0).life;
    }

    /** Draw one preview frame at {@code t} seconds into {@code id}'s preview loop, fitted so the
        effect fills the frame whatever its shape. */
    public static void preview(String id, int argb, float t, PreviewSink sink) {
        preview(id, argb, 0, t, sink);
    }

    /** {@link #preview(String, int, float, PreviewSink)} with a two-tone {@code accent}. */
    public static void preview(String id, int argb, int accent, float t, PreviewSink sink) {
        Preview p = previewOf(id, argb, accent);
        for (Speck s : p.specks) {
            // The alpha cutoff of 6 here is stricter than in world rendering, because faint specks
            // on a flat preview only add noise.
            if (t > s.lifeSec) continue;
            float k = t / s.lifeSec;
            int a = Math.round(((s.argb >>> 24) & 0xFF) * (1f - k) * (1f - k));
            if (a <= 6) continue;
            float x = (float) (s.origin.field_1352 + s.velocity.field_1352 * t);
            float z = (float) (s.origin.field_1350 + s.velocity.field_1350 * t);
            float y = (float) (s.origin.field_1351 + s.velocity.field_1351 * t - 0.5 * s.gravity * t * t);
            // Both position and size are multiplied by the same fit scale, so the shape keeps its
            // proportions inside ±1.
            sink.speck(x * p.scale, (flatY(y, z) - p.midY) * p.scale, s.size * (1f - k * 0.5f) * p.scale,
                    (a << 24) | (s.argb & 0xFFFFFF));
        }
    }

    private static Preview previewOf(String id, int argb, int accent) {
        return PREVIEWS.computeIfAbsent(id + "#" + argb + "#" + accent, k -> {
            // Seeding from the id's hash gives every preview of an effect the same layout each
            // time it is rebuilt.
            List<Speck> specks = build(id, argb, class_243.field_1353, 1f, new Random(id.hashCode()));
            twoTone(specks, argb, accent != 0 ? (0xFF000000 | accent) : accentOf(id));
            float life = 0f;
            for (Speck s : specks) life = Math.max(life, s.lifeSec);
            life = Math.min(life, MAX_LIFE);
            // Fit in the same tilted projection the preview draws with, over the first 60% of
            // each speck's life, so depth counts against the frame too.
            float wide = 0.001f, low = 0f, high = 0f;
            // Thirteen samples from 0 to life inclusive bound the motion over time.
            for (int step = 0; step <= 12; step++) {
                float t = life * step / 12f;
                for (Speck s : specks) {
                    // Only the first 60% of a speck's life counts, since the faded tail would
                    // shrink the fit for little visible gain.
                    if (t > s.lifeSec * 0.6f) continue;
                    float x = (float) (s.origin.field_1352 + s.velocity.field_1352 * t);
                    float z = (float) (s.origin.field_1350 + s.velocity.field_1350 * t);
                    float y = flatY((float) (s.origin.field_1351 + s.velocity.field_1351 * t - 0.5 * s.gravity * t * t), z);
                    wide = Math.max(wide, Math.abs(x));
                    low = Math.min(low, y); high = Math.max(high, y);
                }
            }
            // Depth is folded into the vertical extent through flatY, which is why z is not
            // measured on its own. low and high start at 0, so the spawn height is always in
            // frame.
            float mid = (low + high) / 2f;
            // For example, wide 2, high 1.5 and low −0.5 give mid 0.5, a half-height of 1 and a
            // scale of 0.5. The 0.001 floor on wide keeps this finite.
            float scale = 1f / Math.max(wide, Math.max(high - mid, mid - low)); // fit the shape into ±1
            return new Preview(specks, scale, mid, life);
        });
    }

    // ---------------------------------------------------------------- rendering

    public static void onWorldRender(WorldRenderContext ctx) {
        List<Burst> snapshot;
        long now;
        synchronized (BURSTS) {
            if (BURSTS.isEmpty()) return;
            // One timestamp serves both retirement and drawing, so every speck in a frame is aged
            // consistently.
            now = System.currentTimeMillis();
            // Retire bursts past their life.
            BURSTS.removeIf(b -> (now - b.startMs()) / 1000f > b.lifeSec());
            if (BURSTS.isEmpty()) return;
            // Drawing works from a copy outside the lock, so spawn and clear on other threads
            // never wait on rendering or alter the list mid-loop.
            snapshot = new ArrayList<>(BURSTS);
        }
        class_310 mc = class_310.method_1551();
        // Expired bursts are retired before this check, so the list stays trimmed even when
        // nothing can be drawn.
        if (mc.field_1773 == null) return;
        class_4184 camera = mc.field_1773.method_19418();
        class_243 camPos = camera.method_71156();
        Quaternionf rot = camera.method_23767();
        Vector3f right = rot.transform(new Vector3f(1, 0, 0));
        Vector3f up = rot.transform(new Vector3f(0, 1, 0));

        class_4597.class_4598 immediate = class_4597.method_22991(BUFFER);
        class_4588 quads = immediate.method_73477(class_12249.method_76023());
        Matrix4f m = ctx.matrices().method_23760().method_23761();
        boolean drew = false;

        for (Burst b : snapshot) {
            float t = (now - b.startMs()) / 1000f;
            for (Speck s : b.specks()) {
                if (t > s.lifeSec()) continue;
                float k = t / s.lifeSec();
                // For example, at half life (k = 0.5) full alpha 255 drops to 64.
                int a = Math.round(((s.argb() >>> 24) & 0xFF) * (1f - k) * (1f - k)); // quadratic fade
                if (a <= 3) continue;
                double px = s.origin.field_1352 + s.velocity.field_1352 * t;
                double py = s.origin.field_1351 + s.velocity.field_1351 * t - 0.5 * s.gravity * t * t;
                double pz = s.origin.field_1350 + s.velocity.field_1350 * t;
                // The quad shrinks to half its size by the end of its life.
                float half = s.size * (1f - k * 0.5f); // slight shrink as it ages
                // Positions are made relative to the camera in double before narrowing to float,
                // which keeps precision far from the world origin.
                quad(quads, m, (float)(px - camPos.field_1352), (float)(py - camPos.field_1351), (float)(pz - camPos.field_1350),
                        right, up, half, (s.argb() >>> 16) & 0xFF, (s.argb() >>> 8) & 0xFF, s.argb() & 0xFF, a);
                drew = true;
            }
        }
        // The batch is flushed only when at least one quad was emitted.
        if (drew) immediate.method_22993();
    }

    private static void quad(class_4588 vc, Matrix4f m, float x, float y, float z,
                             Vector3f right, Vector3f up, float h, int r, int g, int b, int a) {
        Billboard.quad(vc, m, x, y, z, right, up, h, r, g, b, a);
    }
}

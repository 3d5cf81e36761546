package dev.weldera.aurora.render;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.Trails;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
 * Movement trails. Each tick records where every wearer's trail comes from, keeping as many ticks
 * as the trail is long; each frame draws that history as a chain of camera-facing quads (see
 * {@link Billboard}) in the trail's style, fading out toward the old end.
 */
public final class TrailRenderer {

    private TrailRenderer() {}

    private static final class_9799 BUFFER = new class_9799(8192);
    private static final double MAX_DIST = 48.0;
    /** Half-size, in blocks, of one step of a trail's width. */
    private static final float WIDTH_UNIT = 0.022f;
    /** Most quads one tick of history is split into, so a fast glide stays unbroken but bounded. */
    private static final int MAX_STEPS = 8;

    /** One tick's anchor points, one per strand, numbered by the tick they were taken at. */
    private record Sample(long tick, class_243[] at) {}

    /** Newest first. Only the client thread touches it (tick and world render). */
    private static final Map<UUID, ArrayDeque<Sample>> HISTORY = new HashMap<>();
    /** Ticks counted here, so a pattern stays pinned to the same spot as the trail ages. */
    private static long ticks;

    public static void tick() {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1724 == null) { HISTORY.clear(); return; }
        ticks++;
        Set<UUID> live = new HashSet<>();
        for (class_742 p : world.method_18456()) {
            if (p.method_7325() || p.field_6213 > 0) continue;
            Trails.Trail t = Trails.byId(Cosmetics.trailFor(p.method_5667(), p == mc.field_1724));
            if (t == null) continue;
            live.add(p.method_5667());
            ArrayDeque<Sample> h = HISTORY.computeIfAbsent(p.method_5667(), k -> new ArrayDeque<>());
            class_243[] at = anchors(p, t.origin(), 1f);
            // Another origin may have another number of strands: start that history afresh.
            if (!h.isEmpty() && h.peekFirst().at().length != at.length) h.clear();
            h.addFirst(new Sample(ticks, at));
            while (h.size() > Math.max(2, t.length())) h.removeLast();
        }
        // Players who left, died or took the trail off lose their history.
        HISTORY.keySet().retainAll(live);
    }

    public static void onWorldRender(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1773 == null || HISTORY.isEmpty()) return;
        class_4184 camera = mc.field_1773.method_19418();
        Quaternionf rot = camera.method_23767();
        class_4597.class_4598 immediate = class_4597.method_22991(BUFFER);
        Frame fr = new Frame(immediate.method_73477(class_12249.method_76023()),
                ctx.matrices().method_23760().method_23761(), camera.method_71156(),
                rot.transform(new Vector3f(1, 0, 0)), rot.transform(new Vector3f(0, 1, 0)));
        float tickDelta = mc.method_61966().method_60637(false);
        float time = (ticks + tickDelta) / 20f;
        boolean drew = false;
        for (class_742 p : world.method_18456()) {
            ArrayDeque<Sample> h = HISTORY.get(p.method_5667());
            if (h == null || h.size() < 2 || p.method_5767()) continue;
            Trails.Trail t = Trails.byId(Cosmetics.trailFor(p.method_5667(), p == mc.field_1724));
            if (t == null || p.method_30950(tickDelta).method_1025(fr.cam()) > MAX_DIST * MAX_DIST) continue;
            class_243[] head = anchors(p, t.origin(), tickDelta);
            if (head.length != h.peekFirst().at().length) continue;
            for (int s = 0; s < head.length; s++) drew |= strand(fr, t, head[s], h, s, time);
        }
        if (drew) immediate.method_22993();
    }

    /** What every quad of one frame is drawn with. */
    private record Frame(class_4588 vc, Matrix4f m, class_243 cam, Vector3f right, Vector3f up) {
        boolean dot(double x, double y, double z, float half, int rgb, int a) {
            double dx = x - cam.field_1352, dy = y - cam.field_1351, dz = z - cam.field_1350;
            // Nothing within a block of the eye, so one's own trail never fills the first-person view.
            if (a <= 3 || half <= 0f || dx * dx + dy * dy + dz * dz < 1.0) return false;
            Billboard.quad(vc, m, (float) dx, (float) dy, (float) dz, right, up, half,
                    (rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF, Math.min(255, a));
            return true;
        }
    }

    /**
     * One strand, from the live anchor back through the history. The newest sample is skipped:
     * the interpolated live anchor stands between it and the one before.
     */
    private static boolean strand(Frame fr, Trails.Trail t, class_243 head, ArrayDeque<Sample> h, int s, float time) {
        Trails.Style st = t.style();
        boolean dotted = st == Trails.Style.Sparks || st == Trails.Style.Halo
                || st == Trails.Style.Beads || st == Trails.Style.Petals;
        float spacing = Math.max(0.04f, t.width() * WIDTH_UNIT * 1.2f);
        int n = h.size() - 1;
        boolean drew = false;
        class_243 prev = head;
        Iterator<Sample> it = h.iterator();
        it.next();
        for (int i = 0; it.hasNext(); i++) {
            Sample smp = it.next();
            class_243 at = smp.at()[s];
            double dx = prev.field_1352 - at.field_1352, dy = prev.field_1351 - at.field_1351,
                    dz = prev.field_1350 - at.field_1350;
            // Sideways is level and across the motion; straight up or down falls back to world x.
            double flat = Math.sqrt(dx * dx + dz * dz);
            double sx = flat < 1e-4 ? 1 : -dz / flat, sz = flat < 1e-4 ? 0 : dx / flat;
            double len = Math.sqrt(flat * flat + dy * dy);
            int steps = dotted ? 1 : Math.max(1, Math.min(MAX_STEPS, (int) Math.ceil(len / spacing)));
            for (int k = 1; k <= steps; k++) {
                float u = k / (float) steps;
                drew |= point(fr, t, prev.field_1352 - dx * u, prev.field_1351 - dy * u, prev.field_1350 - dz * u,
                        sx, sz, smp.tick() + 1 - u, k == steps, (i + u) / n, time);
            }
            prev = at;
        }
        return drew;
    }

    /**
     * One spot of the trail in its style. {@code along} counts ticks along the trail (whole at a
     * sample, where {@code onSample} holds), {@code f} runs from 0 at the newest end to 1 at the
     * oldest, and (sx, 0, sz) points sideways.
     */
    private static boolean point(Frame fr, Trails.Trail t, double x, double y, double z, double sx, double sz,
                                 double along, boolean onSample, float f, float time) {
        int a = Math.round(((t.argb() >>> 24) & 0xFF) * (1f - f) * (1f - f));
        if (a <= 3) return false;
        float w = t.width() * WIDTH_UNIT * (1f - 0.5f * f);
        int rgb = t.argb() & 0xFFFFFF;
        long tick = (long) Math.floor(along + 1e-6);
        switch (t.style()) {
            case Constellation -> {
                // A faint thread with a star on every fifth tick.
                boolean d = fr.dot(x, y, z, w * 0.4f, rgb, a / 2);
                if (onSample && tick % 5 == 0)
                    d |= fr.dot(x, y, z, w * (1.5f + 0.5f * (float) Math.sin(time * 6 + tick)), rgb, a);
                return d;
            }
            case Sparks -> {
                // Scattered around the path by a hash of the tick, so each spark keeps its place.
                double o1 = PetRenderer.hash((int) tick, 1, 0) * 0.6 - 0.3;
                double o2 = PetRenderer.hash((int) tick, 2, 0) * 0.6 - 0.3;
                return fr.dot(x + sx * o2, y + o1, z + sz * o2, w * 0.6f, rgb, a);
            }
            case Helix -> {
                // Two strands half a turn apart, winding round the path.
                double ang = along * 0.7, r = 0.18, c = Math.cos(ang) * r, sn = Math.sin(ang) * r;
                return fr.dot(x + sx * sn, y + c, z + sz * sn, w * 0.6f, rgb, a)
                        | fr.dot(x - sx * sn, y - c, z - sz * sn, w * 0.6f, rgb, a);
            }
            case Flame -> {
                // Licks rise off the path the older they are.
                boolean d = fr.dot(x, y, z, w, rgb, a);
                if (onSample && tick % 3 == 0) d |= fr.dot(x, y + f * 0.6, z, w * 0.7f, rgb, Math.round(a * 0.8f));
                return d;
            }
            case Rungs -> {
                boolean d = fr.dot(x, y, z, w * 0.5f, rgb, a);
                if (onSample && tick % 3 == 0)
                    for (int r = -2; r <= 2; r++) d |= fr.dot(x, y + r * 0.1, z, w * 0.5f, rgb, a);
                return d;
            }
            case Halo -> {
                // Rings across the path that widen as they age.
                if (tick % 6 != 0) return false;
                boolean d = false;
                double rad = 0.05 + 0.3 * f;
                for (int k = 0; k < 12; k++) {
                    double ang = k * Math.PI / 6, c = Math.cos(ang) * rad, sn = Math.sin(ang) * rad;
                    d |= fr.dot(x + sx * c, y + sn, z + sz * c, w * 0.45f, rgb, a);
                }
                return d;
            }
            case Prism -> {
                // The colour between a red-shifted band above and a green-shifted one below.
                int half = (rgb >> 1) & 0x7F7F7F;
                return fr.dot(x, y + 0.12, z, w * 0.7f, half | 0x800000, a)
                        | fr.dot(x, y, z, w * 0.7f, rgb, a)
                        | fr.dot(x, y - 0.12, z, w * 0.7f, half | 0x8000, a);
            }
            case Bolt -> {
                // Steps 0.2 down to -0.2 within each four ticks, flipping sign every four.
                double o = ((tick / 4) % 2 == 0 ? 1 : -1) * 0.2 * (1 - (along % 4) / 2);
                return fr.dot(x, y + o, z, w, rgb, a);
            }
            case Wings -> {
                // Two strands mirrored about the path, opening as they age.
                double o = 0.45 * f;
                return fr.dot(x + sx * o, y + o * 0.5, z + sz * o, w * 0.7f, rgb, a)
                        | fr.dot(x - sx * o, y + o * 0.5, z - sz * o, w * 0.7f, rgb, a);
            }
            case Beads -> {
                return tick % 3 == 0 && fr.dot(x, y, z, w * 2f, rgb, a);
            }
            case Plume -> {
                return fr.dot(x, y, z, w * (1f + 4f * f), rgb, a / 2);
            }
            case Comet -> {
                float g = 1f - f;
                return fr.dot(x, y, z, w * 3f * g * g * g, rgb, a);
            }
            case Dash -> {
                return (tick / 3) % 2 == 0 && fr.dot(x, y, z, w * 1.2f, rgb, a);
            }
            case Petals -> {
                // Petals sink and sway further the older they are.
                if (tick % 4 != 0) return false;
                double sway = Math.sin(tick + time) * 0.15 * f;
                return fr.dot(x + sx * sway, y - f * f * 0.8, z + sz * sway, w * 1.4f, rgb, a);
            }
            default -> {
                // The plain ribbon: a gentle wave along the path.
                return fr.dot(x, y + Math.sin(along * 0.5) * 0.12, z, w, rgb, a);
            }
        }
    }

    /** Where a player's trail comes from, in world space: one point, or two for paired origins. */
    private static class_243[] anchors(class_742 p, Trails.Origin o, float td) {
        if (o == Trails.Origin.WINGS) {
            class_243 l = WingRenderer.tip(p, -1, td), r = WingRenderer.tip(p, 1, td);
            if (l != null && r != null) return new class_243[] {l, r};
        }
        Matrix4f mat = PlayerSpace.matrix(p, td);
        class_243 feet = p.method_30950(td);
        if (o == Trails.Origin.FEET) return new class_243[] {PlayerSpace.fromLocal(mat, feet, 0f, 0.1f, 0f)};
        boolean sneak = p.method_18276();
        float[] pose = Emotes.activePose(p);
        return switch (o) {
            case HEAD -> new class_243[] {PlayerSpace.fromBody(mat, feet, sneak, pose, 0f, 2.0f, 0f)};
            case HANDS -> new class_243[] {
                    PlayerSpace.fromBody(mat, feet, sneak, pose, -0.375f, 0.75f, 0f),
                    PlayerSpace.fromBody(mat, feet, sneak, pose, 0.375f, 0.75f, 0f)};
            // Wing-tip trails without wings on come from the shoulder blades.
            case WINGS -> new class_243[] {
                    PlayerSpace.fromBody(mat, feet, sneak, pose, -0.3f, 1.3f, 0.2f),
                    PlayerSpace.fromBody(mat, feet, sneak, pose, 0.3f, 1.3f, 0.2f)};
            default -> new class_243[] {PlayerSpace.fromBody(mat, feet, sneak, pose, 0f, 0.9f, 0.15f)};
        };
    }
}

package dev.weldera.aurora.render;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Pets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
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
 * Draws every visible player's pet companion (the local player's own included)
 * as voxelized cubes beside them. Client-side only.
 *
 * Every species is built from {@link Pets.Box}es voxelized into surface cells.
 * Each body part carries a PIVOT so the {@link Pets.Gait} animates the whole
 * part — legs swing, wings flap, tails wag, hovers bob, hops bounce — all driven
 * by a smoothed horizontal-speed estimate rather than raw velocity.
 *
 * Rendering details that keep the cost down:
 *   - only the outward faces of surface cells that face the camera are emitted,
 *     not all six;
 *   - near pets get a finer cell for detail, distant ones a coarser cell, and
 *     pets past {@link #MAX_DIST} are culled.
 */
public final class PetRenderer {
    private PetRenderer() {}

    private static final class_9799 BUFFER = new class_9799(2048);

    private static final double MAX_DIST = 48.0;
    // Voxelization cell, in model pixels. FINE keeps detail near; the coarse
    // cell is used beyond the detail band so far pets stay cheap.
    /** Model pixels per speck for distant pets. */
    private static final float CELL = 2.0f;
    private static final float FINE = 1.0f;
    /** The near/far detail boundary, in blocks. */
    private static final double FINE_DIST = 26.0;
    /** Minimum horizontal side offset from the owner. */
    private static final float SIDE = 0.62f;
    /** Small behind nudge so the pet sits slightly behind the owner. */
    private static final float BACK = 0.10f;
    /** Body clearance so the footprint corners don't clip the player. */
    private static final float CLEAR = 0.34f;
    /** Seek rate so the pet keeps pace while the owner moves. */
    private static final float FOLLOW = 7.2f;
    /** Rubber-band leash: beyond this, snap beside the owner. */
    private static final double LEASH = 12.0;

    /**
     * One voxelized cell of a part: its model-space offset in blocks, its part's
     * PIVOT point, which surface face-bits it carries (bit i set ⇒ axis-face-i quad
     * is emitted), a per-speck seed, and a flat shade multiplier so facing planes
     * aren't a flat-shaded slab.
     */
    private record Speck(float x, float y, float z, float px, float py, float pz,
                         Pets.Part part, Pets.Role role, float seed, float shade, int faces) {}

    private static final Map<String, Speck[]> SHAPES = new HashMap<>();

    /** Clears cached shapes, fits, side offsets and flap rates so new models take effect. */
    public static void invalidateCaches() {
        // All four caches are keyed by pet id, so they must be cleared together. Otherwise a
        // changed model keeps an old side offset, flap rate or fit.
        SHAPES.clear();
        FITS.clear();
        SIDES.clear();
        FLAPS.clear();
    }

    private static Speck[] shapeOf(Pets.Pet pet, float cell) {
        return SHAPES.computeIfAbsent(pet.id() + "@" + cell, id -> build(pet, cell));
    }

    /**
     * Voxelize each box into surface cells at {@code cell} resolution, each with a
     * known PIVOT so the pose can animate the part as a whole. Wing pivots are
     * pulled to the torso-side root edge so a wing swings FROM the body, at the
     * wings' average vertical center; other parts pivot at their top. Only cells
     * on a box's surface are kept, flagged with the box faces they lie on.
     */
    private static Speck[] build(Pets.Pet pet, float cell) {
        List<Speck> out = new ArrayList<>();
        // Wing root x + wings' vertical center, for animating pivots.
        float pivL = -Float.MAX_VALUE, pivR = Float.MAX_VALUE, wingY = 0;
        int wings = 0;
        for (Pets.Box b : pet.boxes()) {
            // Each wing pivots at its inner edge: the largest right edge among left-wing boxes,
            // the smallest left edge among right-wing boxes. The extreme start values survive only
            // when a side has no wing, and then no speck reads them.
            if (b.part() == Pets.Part.WING_L) { pivL = Math.max(pivL, b.x1()); }
            else if (b.part() == Pets.Part.WING_R) { pivR = Math.min(pivR, b.x0()); }
            else continue;
            wingY += (b.y0() + b.y1()) / 2.0f;
            wings++;
        }
        // Guarded so a wingless pet keeps wingY at 0 instead of dividing by zero. It is only read
        // for wing cells.
        if (wings > 0) wingY /= wings;

        int speckCount = 0;
        for (Pets.Box b : pet.boxes()) {
            float w = b.x1() - b.x0(), h = b.y1() - b.y0(), d = b.z1() - b.z0();
            // Box sizes are rounded to whole cells, with at least one. A 3 px box at cell 2 gives
            // 2 cells, and a 0.8 px box gives 1 rather than 0. The cells are then stretched to
            // fill the box exactly, so their size can differ from cell.
            int nx = Math.max(1, Math.round(w / cell));
            int ny = Math.max(1, Math.round(h / cell));
            int nz = Math.max(1, Math.round(d / cell));
            boolean isWing = b.part() == Pets.Part.WING_L || b.part() == Pets.Part.WING_R;
            float px = (b.x0() + b.x1()) / 2.0f * (1f / 16f);
            if (b.part() == Pets.Part.WING_L) px = pivL * (1f / 16f);
            if (b.part() == Pets.Part.WING_R) px = pivR * (1f / 16f);
            float py = isWing ? wingY * (1f / 16f) : b.y1() * (1f / 16f);            // non-wing parts pivot at their top
            float pz = b.part() == Pets.Part.TAIL
                    ? b.z0() * (1f / 16f)                                            // wag from the base
                    : (b.z0() + b.z1()) / 2.0f * (1f / 16f);
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    for (int k = 0; k < nz; k++) {
                        // Surface-only: skip strictly-interior cells.
                        if (i > 0 && i < nx - 1 && j > 0 && j < ny - 1 && k > 0 && k < nz - 1) continue;
                        // Cell centres in pixels, then blocks via 1/16. With x0 = −4, w = 8 and nx
                        // = 4 the centres are −3, −1, 1 and 3 px, i.e. −0.1875 … 0.1875 blocks.
                        float x = (b.x0() + (i + 0.5f) * w / nx) * (1f / 16f);
                        float y = (b.y0() + (j + 0.5f) * h / ny) * (1f / 16f);
                        float z = (b.z0() + (k + 0.5f) * d / nz) * (1f / 16f);
                        // Outward faces only: bit i ⇒ axis-face-i is on this cell's outer surface, emit it.
                        int faces = (i == nx - 1 ? 1 : 0) | (i == 0 ? 2 : 0)
                                | (j == ny - 1 ? 4 : 0) | (j == 0 ? 8 : 0)
                                | (k == nz - 1 ? 16 : 0) | (k == 0 ? 32 : 0);
                        float shade = 1f;
                        Pets.Role role = b.role();
                        // An eye box's OUTER-side cells are the white (sclera); the
                        // INNER-side cell is the iris — so each eye reads as a
                        // proper white with a dark pupil, not a dark socket.
                        if (role == Pets.Role.EYE && nx > 1) {
                            float center = (b.x0() + b.x1()) / 2f;
                            // A box left of centre has its outer column at i = 0, one right of
                            // centre at nx − 1. A one-column eye stays all EYE.
                            boolean outer = center < 0 ? (i == 0) : (i == nx - 1);
                            if (outer) role = Pets.Role.SCLERA;
                        }
                        // Vertical fraction across the part (0=base … 1=tip) — drives the
                        // gel body's gradient.
                        float up = ny == 1 ? 1f : j / (float) (ny - 1);
                        // Texture *pattern* only — the face flags above already decide
                        // what's visible.
                        switch (pet.pattern()) {
                            // z/0.0625 turns blocks back into model pixels. floorMod keeps the
                            // 2-of-6 stripe spacing continuous across negative z, and j > 0 leaves
                            // the bottom row plain.
                            case TABBY: if (role == Pets.Role.BODY && j > 0 && Math.floorMod(Math.round(z / 0.0625f), 6) < 2) role = Pets.Role.DARK; break;
                            // The hash depends only on the cell index, so roughly 17% of body
                            // cells turn light, and the same cells on every rebuild.
                            case SPOTS: if (role == Pets.Role.BODY && hash(i, j, k) < 0.17f) role = Pets.Role.LIGHT; break;
                            case SCALES: shade *= ((i + j + k) & 1) == 0 ? 1.0f : 0.87f; break;
                            // Fuzz shade ranges from 0.90 to 1.08. Values above 1 are capped per
                            // channel in shade().
                            case FUZZ: shade *= 0.90f + 0.18f * hash(i, j, k); break;
                            // Gel shade runs from 0.66 on the base row to 1.12 on the top row.
                            case GEL: if (role == Pets.Role.BODY) shade *= 0.66f + 0.46f * up; break;
                            default: break;
                        }
                        // Multiplying the running index by the golden-ratio fraction spreads seeds
                        // evenly in [0,1): 0.618, 0.236, 0.854, … so neighbouring cells animate
                        // out of step.
                        out.add(new Speck(x, y, z, px, py, pz, b.part(), role, (speckCount++ * 0.6180339f) % 1.0f, shade, faces));
                    }
        }
        return out.toArray(new Speck[0]);
    }

    /** Smoothed drifting pose of one pet. */
    private static final class State {
        /**
         * placed is false until the first follow call, which forces a snap to the ideal spot.
         */
        double x, y, z; float yaw, phase; float drive; boolean placed;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static long lastNanos;

    public static void onWorldRender(WorldRenderContext ctx) {
        var mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return;
        class_4184 camera = mc.field_1773.method_19418();
        class_243 cam = camera.method_71156();
        float tickDelta = mc.method_61966().method_60637(false);

        Quaternionf rot = camera.method_23767();
        Vector3f right = rot.transform(new Vector3f(1, 0, 0));
        Vector3f up = rot.transform(new Vector3f(0, 1, 0));

        long now = System.nanoTime();
        // The first frame gets dt 0, so a new pet is placed without a movement step and reports
        // zero speed.
        float dt = lastNanos == 0L ? 0f : (float) ((now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        dt = class_3532.method_15363(dt, 0f, 0.1f); // tame missed frames

        class_4597.class_4598 source = class_4597.method_22991(BUFFER);
        class_4588 buf = source.method_73477(class_12249.method_76023());
        Matrix4f mat = ctx.matrices().method_23760().method_23761();

        boolean any = false;
        for (class_742 player : level.method_18456()) {
            // Players skipped here keep their state, so their pet resumes from where it was.
            if (player.method_7325() || player.method_5767() || player.field_6213 > 0) continue;
            Pets.Worn worn = Pets.resolve(Cosmetics.petFor(player.method_5667()));
            // Dropping the state means a pet that is equipped again starts unplaced and snaps
            // beside its owner.
            if (worn == null) { STATES.remove(player.method_5667()); continue; }
            class_243 ppos = player.method_30950(tickDelta);
            // Squared distances avoid a square root: 48² = 2304, and 26² = 676 for the detail band
            // below.
            if (ppos.method_1025(cam) > MAX_DIST * MAX_DIST) continue;

            State state = STATES.computeIfAbsent(player.method_5667(), k -> new State());
            follow(state, player, ppos, worn.pet(), level, tickDelta, dt);
            // Adaptive detail: fine cell up close (within 26 blocks), coarse beyond — far
            // pets stay cheap, near pets stay recognizably featured.
            float cell = ppos.method_1025(cam) < FINE_DIST * FINE_DIST ? FINE : CELL;
            draw(buf, mat, cam, right, up, worn, state, cell);
            any = true;
        }
        // The batch is ended only when at least one pet was written.
        if (any) {
            source.method_22993();
        }
    }

    /**
     * Rubber-band follow: a pet seeks a spot beside the owner, slightly behind,
     * and stays there while the owner roams. Only across a LEASH gap (owner far /
     * just spawned) does it snap straight beside them. {@code drive} is a
     * smoothed 0..1 speed that animates the gait.
     */
    private static void follow(State st, class_742 player, class_243 ppos,
                               Pets.Pet pet, class_638 level,
                               float tickDelta, float dt) {
        float bodyYawDeg = class_3532.method_17821(tickDelta, player.field_6220, player.field_6283);
        float rad = (float) Math.toRadians(bodyYawDeg);
        float fwdX = -class_3532.method_15374(rad), fwdZ = class_3532.method_15362(rad);
        float rightX = -fwdZ, rightZ = fwdX;

        // Ideal spot beside the owner, nudged slightly BACK.
        float side = sideOf(pet);
        // Moves the spot side blocks along −right and BACK along −forward, both in the owner's
        // body frame.
        double idealX = ppos.field_1352 + rightX * -side + fwdX * -BACK;
        double idealZ = ppos.field_1350 + rightZ * -side + fwdZ * -BACK;
        double ground = groundBelow(level, idealX, ppos.field_1351, idealZ);
        double idealY;
        if (pet.hover() <= 0f) {
            // Ground pet — sit ON the terrain; with no ground found, keep the owner's y.
            idealY = Double.isNaN(ground) ? ppos.field_1351 : ground;
        } else {
            // Hover pet — float hover() above the owner, but never sink into the ground.
            idealY = ppos.field_1351 + pet.hover();
            // 0.35 blocks is the same clearance the safety net below keeps for hover pets.
            if (!Double.isNaN(ground)) idealY = Math.max(idealY, ground + 0.35);
        }

        // A fresh state, or a horizontal gap over 12 blocks (144 squared), jumps straight to the
        // ideal spot. Height is not part of the leash test.
        boolean teleport = !st.placed || sq(idealX - st.x) + sq(idealZ - st.z) > LEASH * LEASH;
        if (teleport) { st.x = idealX; st.y = idealY; st.z = idealZ; st.yaw = bodyYawDeg; st.placed = true; }

        // Seek the ideal spot — vertical a touch stiffer so onto-the-ground
        // settles rather than bobbing above the terrain.
        float k = 1f - (float) Math.exp(-FOLLOW * dt);
        double dmx = (idealX - st.x) * k, dmz = (idealZ - st.z) * k;
        st.x += dmx; st.y += (idealY - st.y) * (1f - (float) Math.exp(-9.0f * dt)); st.z += dmz;

        // Collision safety net: never deeper inside the ground than a small clearance.
        double gTrue = groundBelow(level, st.x, st.y, st.z);
        if (!Double.isNaN(gTrue)) {
            double minY = gTrue + (pet.hover() > 0f ? 0.35 : 0.0);
            if (st.y < minY) st.y = minY;
        }

        // Smoothed drive from the pet's own horizontal speed → animates the gait and
        // turns the pet into its travel.
        float hSpeed = dt > 0 ? (float) (Math.sqrt(dmx * dmx + dmz * dmz) / dt) : 0f;
        // A speed of 2.25 blocks/s gives a target of 0.5.
        float driveTarget = class_3532.method_15363(hSpeed / 4.5f, 0f, 1f); // ~walking speed = full gait
        // Drive eases at rate 6, so after half a second about e^−3 ≈ 5% of a speed change is left.
        st.drive += (driveTarget - st.drive) * (1f - (float) Math.exp(-6f * dt));

        float wantYaw = bodyYawDeg;            // idle: face where the owner's body faces
        // Below 0.35 blocks/s the pet keeps facing the owner's way, so small settling steps don't
        // spin it.
        if (hSpeed > 0.35f)                 // moving: turn to face the path
            wantYaw = (float) Math.toDegrees(Math.atan2(-dmx, dmz));
        st.yaw = class_3532.method_17821(1f - (float) Math.exp(-7f * dt), st.yaw, wantYaw);

        st.phase += dt * rateOf(pet, st.drive);
        // Keeps phase bounded so float precision doesn't erode over long sessions. 251.32741 ≈ 40
        // · 2π, a whole number of turns for every phase multiplier used in posing and colouring.
        if (st.phase > 251.32741f) st.phase -= 251.32741f; // 40 full turns
    }

    /** Per-species horizontal offset, cached: ~½ the model-pixel footprint (so
        big species flank instead of clipping the player) plus body clearance,
        floored at {@link #SIDE}. */
    private static final Map<String, Float> SIDES = new HashMap<>();
    /** Blocks scanned below the starting height by {@link #groundBelow}. */
    private static final int DROP = 5;
    private static float sideOf(Pets.Pet pet) {
        return SIDES.computeIfAbsent(pet.id(), id -> {
            float maxArm = 0f;
            for (Pets.Box b : pet.boxes())
                maxArm = Math.max(maxArm, Math.max(Math.abs(b.x0()), Math.abs(b.x1())));
            // Pixels to blocks, times scale, plus clearance. A box reaching 8 px at scale 1 gives
            // 0.5 + 0.34 = 0.84. One reaching 3 px gives 0.53 and is raised to 0.62.
            return Math.max(SIDE, maxArm * (1f / 16f) * pet.scale() + CLEAR);
        });
    }

    /** Absolute y of the top solid surface at/below the feet, or NaN if none —
        the ground a ground pet must not clip. */
    private static double groundBelow(class_638 level, double x, double feetY, double z) {
        class_2338.class_2339 m = new class_2338.class_2339();
        // Starting at floor(feetY + 0.5) looks one block above the feet when they are in a block's
        // upper half. Feet at 64.5 start at 65, feet at 64.2 start at 64. The scan covers DROP + 1
        // blocks.
        int hi = class_3532.method_15357(feetY + 0.5);
        for (int y = hi; y >= hi - DROP; y--) {
            m.method_10103(class_3532.method_15357(x), y, class_3532.method_15357(z));
            class_265 s = level.method_8320(m).method_26220(level, m);
            // The first non-empty shape from the top wins, so this is the highest surface in the
            // scanned column. NaN means none was within range.
            if (!s.method_1110()) return y + s.method_1105(class_2350.class_2351.field_11052);
        }
        return Double.NaN;
    }

    /** Gait → animation rate at the given drive (idle contributes a base). */
    private static float rateOf(Pets.Pet pet, float drive) {
        return switch (pet.gait()) {
            // Every gait has an idle base, so a standing pet still animates. WALK reaches 12.9 at
            // full drive.
            case WALK -> 3.4f + 9.5f * drive;
            case SWIM -> 2.6f + 4.0f * drive;
            // Flap RATE scales by how small the wings are vs a reference span, so a
            // big-winged pet flaps slowly and a stubby-winged one buzzes.
            case HOVER -> (7.0f + 6.0f * drive) * flapOf(pet);
            case HOP -> 5.0f + 11.0f * drive;
            case ORBIT -> 1.6f + 2.4f * drive;
        };
    }

    /** Per-species wing beat scale (cached): small wings beat FAST, big wings
        slowly — (REF / span)^1.6, clamped; 1 for species without wings. */
    private static final Map<String, Float> FLAPS = new HashMap<>();

    private static float flapOf(Pets.Pet pet) {
        return FLAPS.computeIfAbsent(pet.id(), id -> {
            float span = 0f;
            for (Pets.Box b : pet.boxes()) if (b.part() == Pets.Part.WING_L || b.part() == Pets.Part.WING_R)
                span = Math.max(span, Math.max(Math.abs(b.x0()), Math.abs(b.x1())));
            // Wingless species keep the base rate.
            if (span <= 0f) return 1f;
            float spanBlocks = span * (1f / 16f) * pet.scale();   // wingspan in world blocks
            final float REF = 0.62f;                           // reference wingspan
            // At scale 1, a 16 px span (1 block) gives about 0.47, raised to 0.55. An 8 px span
            // gives about 1.41. A 4 px span gives about 4.3, held at 3.0.
            return class_3532.method_15363((float) Math.pow(REF / spanBlocks, 1.6), 0.55f, 3.0f);
        });
    }

    /** The six axis-facing outward normals (+X,-X,+Y,-Y,+Z,-Z), indexed by face-bit. */
    private static final float[][] FACE_N = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** The two face-plane axes (U, V) for each face-bit, for the quad corners. */
    private static final float[][] FACE_U = {
            {0, 1, 0}, {0, 1, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
    private static final float[][] FACE_V = {
            {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 1, 0}, {0, 1, 0}};
    // Flat directional shade per face — top bright, underside dark, sides mid —
    // so facing voxel planes aren't a uniform slab.
    private static final float[] FACE_LIGHT = {0.88f, 0.88f, 1.0f, 0.78f, 0.84f, 0.95f};

    /** Orbit-spark count, and the preview's three-quarter projection coefficients. */
    private static final int MOTES = 22;
    private static final float VIEW_C = 0.82f, VIEW_S = 0.57f;

    private static void draw(class_4588 buf, Matrix4f mat, class_243 cam, Vector3f right, Vector3f up,
                             Pets.Worn worn, State st, float cell) {
        // ORBIT pets (the wisps) have no voxel body, so the face pipeline would
        // render nothing — give them a bright particle cloud instead.
        if (worn.gait() == Pets.Gait.ORBIT) { orbit(buf, mat, cam, right, up, worn, st); return; }

        Pets.Pet pet = worn.pet();
        Speck[] shape = shapeOf(pet, cell);
        float scale = pet.scale();
        // Heading basis from the smoothed yaw: world = px·right − pz·forward.
        float rad = (float) Math.toRadians(st.yaw);
        float fx = -class_3532.method_15374(rad), fz = class_3532.method_15362(rad);
        float rx = -fz, rz = fx;
        // 0.52 rather than 0.5 makes each quad about 4% wider than its cell, so neighbouring faces
        // overlap instead of leaving seams. Cell 1 at scale 1 gives 0.0325 blocks against 0.03125.
        float h = (cell * 0.0625f) * scale * 0.52f; // half-extent of a cell in world units

        float[] pose = new float[9];               // x,y,z, then cos,sin,kind, then sx,sy,sz
        float[] n = new float[3], c = new float[3];
        for (Speck s : shape) {
            // build never emits a speck without a face bit, so this only guards against such
            // entries.
            if (s.faces() == 0) continue;          // no surface faces — never emitted
            pose(worn.gait(), st.phase, st.drive, s, pose); // animates the part to its current pose
            float px = pose[0] * scale, py = pose[1] * scale, pz = pose[2] * scale;
            // World position, then local px/pz transformed into the heading basis
            // (camera-relative for consistent float precision). py goes straight up.
            float wx = (float) (st.x + rx * px - fx * pz - cam.field_1352);
            float wy = (float) (st.y + py - cam.field_1351);
            float wz = (float) (st.z + rz * px - fz * pz - cam.field_1350);
            int argb = colorOf(worn, s, st.phase);
            // Alpha is passed through unlit, so PALE and GLOW translucency survives the face
            // shading.
            int a = (argb >>> 24) & 0xFF;

            // Emit ONLY this cell's surface faces, orienting each by the CURRENT
            // pose. A face turned away from the camera (dot ≥ 0) is dropped.
            for (int f = 0; f < 6; f++) {
                if ((s.faces() & (1 << f)) == 0) continue;
                turn(FACE_N[f], pose, n);
                // The rotated normal is carried into the world by the same heading basis as
                // positions. Yaw leaves its y untouched.
                float wnx = rx * n[0] - fx * n[2], wnz = rz * n[0] - fz * n[2];
                // The cell centre, not the face centre, serves as the view ray.
                if (wnx * wx + n[1] * wy + wnz * wz >= 0) continue;
                float lit = FACE_LIGHT[f];
                // Face light is applied on top of the pattern shade from colorOf, capped at 255.
                int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * lit));
                int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * lit));
                int b = Math.min(255, Math.round((argb & 0xFF) * lit));
                for (int q = 0; q < 4; q++) {
                    // Corners run (−1,−1), (1,−1), (1,1), (−1,1) in (u, v), walking once around
                    // the face.
                    float su = (q == 0 || q == 3) ? -1f : 1f, sv = (q < 2) ? -1f : 1f;
                    // Rest corner = (N + u·U + v·V) · h; squash/stretch the
                    // extents, rotate the finished corner with the part.
                    c[0] = (FACE_N[f][0] + su * FACE_U[f][0] + sv * FACE_V[f][0]) * h * pose[6];
                    c[1] = (FACE_N[f][1] + su * FACE_U[f][1] + sv * FACE_V[f][1]) * h * pose[7];
                    c[2] = (FACE_N[f][2] + su * FACE_U[f][2] + sv * FACE_V[f][2]) * h * pose[8];
                    turn(c, pose, c);
                    float fwx = wx + rx * c[0] - fx * c[2], fwz = wz + rz * c[0] - fz * c[2], fwy = wy + c[1];
                    buf.method_22918(mat, fwx, fwy, fwz).method_1336(r, g, b, a);
                }
            }
        }
    }

    /** Rotate a speck-local vector by the pose's part rotation: kind 1 = pitch
        about X, 2 = roll about Z, 3 = yaw about Y; kind 0 = identity. One call
        serves both corner offsets and face normals, so both use the same frame. */
    private static void turn(float[] v, float[] pose, float[] out) {
        // Components are copied into locals before any write, so out may be the same array as v,
        // as in the corner call in draw.
        float x = v[0], y = v[1], z = v[2], cc = pose[3], ss = pose[4];
        switch ((int) pose[5]) {
            // Each case repeats the matching rotation in pose: kind 1 is the leg and hover-tail
            // pitch in the y/z plane, kind 2 the wing flap in the x/y plane, kind 3 the tail wag
            // and swim yaw in the x/z plane. Changing one without the other orients faces away
            // from where their cells moved.
            case 1 -> { out[0] = x; out[1] = y * cc - z * ss; out[2] = y * ss + z * cc; }
            case 2 -> { out[0] = x * cc - y * ss; out[1] = x * ss + y * cc; out[2] = z; }
            case 3 -> { out[0] = x * cc - z * ss; out[1] = y; out[2] = x * ss + z * cc; }
            default -> { out[0] = x; out[1] = y; out[2] = z; }
        }
    }

    /**
     * The speck's display colour: the role's tone, with the speck's pattern shade
     * applied to the RGB channels — except for shine and eye specks, which keep
     * their fixed colour. Alpha is left as the role wrote it.
     */
    private static int colorOf(Pets.Worn worn, Speck s, float phase) {
        int c = tone(worn, s, phase);
        // SCLERA is not in this list, so the white of an eye still takes pattern shade.
        boolean fixed = s.role() == Pets.Role.SHINE || s.role() == Pets.Role.EYE;
        return fixed ? c
                : (c & 0xFF00_0000)
                | (shade((c >> 16) & 0xFF, s.shade()) << 16) | (shade((c >> 8) & 0xFF, s.shade()) << 8) | shade(c & 0xFF, s.shade());
    }

    private static int shade(int channel, float lit) {
        return Math.min(255, Math.round((channel & 0xFF) * lit));
    }

    private static int tone(Pets.Worn worn, Speck s, float phase) {
        return switch (s.role()) {
            case BODY -> worn.body();
            case ACCENT -> worn.accent();
            case LIGHT -> mix(worn.body(), 0xFFFFFF, 0.42f);
            case DARK -> mix(worn.body(), 0x000000, 0.46f);
            case EYE -> 0xFF15131C;
            case SHINE -> 0xFFF4F4FA;
            case SCLERA -> 0xFFCFCBD8;
            // The translucent roles vary their alpha with phase and seed, so neighbouring specks
            // pulse out of step.
            case PALE -> { int a = Math.round(150f + 45f * Math.abs(class_3532.method_15374(phase * 0.8f + s.seed() * 12f))); yield (a << 24) | (mix(worn.accent(), 0xFFFFFF, 0.74f) & 0xFFFFFF); }
            case GLOW -> { float m = 0.66f + 0.34f * class_3532.method_15374(phase * 0.9f + s.seed() * 39f); int ac = worn.accent(); yield (Math.round(255f * m) << 24) | (ac & 0xFFFFFF); }
        };
    }

    /** Stateless [0,1] per-cell hash (integer mix) for pattern texturing — seed-free, so patterns stay put while the pet moves. */
    static float hash(int i, int j, int k) {
        int h = i * 374761393 + j * 668265263 + k * 2147483647;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeps the low 16 bits, so the result lies in [0, 1] with both ends reachable.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    private static int mix(int c, int target, float t) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        r += Math.round((((target >> 16) & 0xFF) - r) * t);
        g += Math.round((((target >> 8) & 0xFF) - g) * t);
        b += Math.round(((target & 0xFF) - b) * t);
        // Source alpha is kept, and only RGB moves toward target by fraction t. A channel of 100
        // toward 255 at 0.42 gives 100 + round(65.1) = 165.
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Animates one speck around its part's pivot for the current gait and drive,
     * writing model-space x/y/z ({@code out[0..2]}) AND the deformation it used
     * into {@code out[3..8]} (cos,sin,kind,sx,sy,sz) — the face emitter needs the
     * IDENTICAL transform to cull and orient the faces of the cells this produced.
     * WALK swings legs diagonally in opposite pairs (trot), sweeps the tail, bobs
     * the body. HOVER flaps the wings about the root, sways the tail and bobs the
     * body. HOP squashes & stretches with a landing beat. SWIM sways the body and
     * sculls the tail side-to-side, lateral to motion.
     */
    private static void pose(Pets.Gait gait, float phase, float drive, Speck s, float[] out) {
        float x = s.x(), y = s.y(), z = s.z();
        // The output array is reused for every speck, so the rotation and scale slots are reset to
        // identity first; otherwise a leg's pitch would carry over onto the next body cell.
        out[3] = 1f; out[4] = 0f; out[5] = 0f; out[6] = 1f; out[7] = 1f; out[8] = 1f;
        switch (gait) {
            case WALK -> {
                if (isLeg(s.part())) {
                    // FL pairs with BR and FR with BL. The second pair runs half a cycle behind,
                    // giving the diagonal trot.
                    boolean diagA = s.part() == Pets.Part.LEG_FL || s.part() == Pets.Part.LEG_BR;
                    float swing = (0.22f + 0.62f * drive) * class_3532.method_15374(phase + (diagA ? 0f : (float) Math.PI));
                    float c = class_3532.method_15362(swing), sn = class_3532.method_15374(swing);
                    float dy = y - s.py(), dz = z - s.pz();   // pitch about the part's X (lateral) axis
                    y = s.py() + dy * c - dz * sn;
                    z = s.pz() + dy * sn + dz * c;
                    out[3] = c; out[4] = sn; out[5] = 1f;
                } else {
                    y += 0.012f * drive * class_3532.method_15374(phase * 2f);  // body bobs while walking
                }
                // This runs after the leg/body branch, so a tail cell gets the body bob and then
                // its wag. The wag's rotation replaces the identity recorded in out[3..5].
                if (s.part() == Pets.Part.TAIL) {
                    float wag = (0.20f + 0.28f * drive) * class_3532.method_15374(phase * 0.8f);
                    float c = class_3532.method_15362(wag), sn = class_3532.method_15374(wag);
                    float dx = x, dz = z - s.pz();            // wag about the body's vertical (Y) axis
                    x = dx * c - dz * sn;
                    z = s.pz() + dx * sn + dz * c;
                    out[3] = c; out[4] = sn; out[5] = 3f;
                }
            }
            case HOVER -> {
                if (s.part() == Pets.Part.WING_L || s.part() == Pets.Part.WING_R) {
                    float flap = (0.42f + 0.36f * drive) * class_3532.method_15374(phase);
                    // Negated so the two wings rotate in mirror image about their roots.
                    if (s.part() == Pets.Part.WING_R) flap = -flap;
                    float c = class_3532.method_15362(flap), sn = class_3532.method_15374(flap);
                    float dx = x - s.px(), dy = y - s.py();   // flap about the part's Z (depth) axis
                    x = s.px() + dx * c - dy * sn;
                    y = s.py() + dx * sn + dy * c;
                    out[3] = c; out[4] = sn; out[5] = 2f;
                } else if (s.part() == Pets.Part.TAIL) {
                    float wag = (0.14f + 0.20f * drive) * class_3532.method_15374(phase * 0.6f);
                    float c = class_3532.method_15362(wag), sn = class_3532.method_15374(wag);
                    float dy = y - s.py(), dz = z - s.pz();
                    y = s.py() + dy * c - dz * sn;
                    z = s.pz() + dy * sn + dz * c;
                    out[3] = c; out[4] = sn; out[5] = 1f;
                }
                y += 0.035f * class_3532.method_15374(phase * 0.5f);          // gentle air-bob on every part
            }
            case HOP -> {
                // Wrapped to one period so lift and squash follow the same hop cycle however large
                // phase grows.
                float t = phase % (float) (Math.PI * 2);
                float lift = Math.max(0f, class_3532.method_15374(t)) * 0.34f * drive;   // only above the ground
                float squash = 0.10f * class_3532.method_15362(t) * drive + 0.03f * class_3532.method_15374(phase);
                // Squash scales y about the model origin, so cells near y = 0 barely move and the
                // top compresses most.
                y = y * (1f - squash) + lift;                 // landing squash, hop stretch
                x *= 1f + squash * 0.6f; z *= 1f + squash * 0.6f;
                // The same factors that moved the cell positions scale the quad extents, so faces
                // stay flush with their neighbours. Widening by 0.6·squash while height shrinks by
                // squash roughly keeps the volume.
                out[6] = 1f + squash * 0.6f; out[7] = 1f - squash; out[8] = out[6];
            }
            case SWIM -> {
                float body = (0.07f + 0.11f * drive) * class_3532.method_15374(phase);
                float tail = (s.part() == Pets.Part.TAIL) ? (0.16f + 0.26f * drive) * class_3532.method_15374(phase - 0.9f) : 0f;
                // The tail turns about its own base first, then every cell, tail included, yaws
                // about the model origin. That order keeps the tail attached while the body sways.
                if (tail != 0f) {                             // wider sculling sweep on the tail
                    float c0 = class_3532.method_15362(tail), s0 = class_3532.method_15374(tail);
                    float dx = x, dz = z - s.pz();
                    x = dx * c0 - dz * s0; z = s.pz() + dx * s0 + dz * c0;
                }
                float c = class_3532.method_15362(body), sn = class_3532.method_15374(body);
                float dx = x, dz = z;                         // yaw lateral to motion (about Y)
                x = dx * c - dz * sn; z = dx * sn + dz * c;
                // For non-tail cells tail is 0, so this is just the body yaw. For the tail both
                // turns are about Y and add, so one recorded yaw matches both steps.
                float yaw = body + tail;                      // combined yaw orients the faces
                out[3] = class_3532.method_15362(yaw); out[4] = class_3532.method_15374(yaw); out[5] = 3f;
                y += 0.02f * class_3532.method_15374(phase * 0.7f);
            }
            case ORBIT -> { /* wisps have no parts to pose */ }
        }
        out[0] = x; out[1] = y; out[2] = z;
    }

    private static boolean isLeg(Pets.Part p) {
        return p == Pets.Part.LEG_FL || p == Pets.Part.LEG_FR
                || p == Pets.Part.LEG_BL || p == Pets.Part.LEG_BR;
    }

    /**
     * Draw the ORBIT species (wisps) as a glowing particle cloud: a soft core
     * surrounded by sparks orbiting it.
     */
    private static void orbit(class_4588 buf, Matrix4f mat, class_243 cam, Vector3f right, Vector3f up,
                              Pets.Worn worn, State st) {
        int core = worn.body();                               // core colour
        int sparkC = worn.accent();                           // spark colour
        // Soft core glow — several concentric quads fading outward.
        for (int i = 0; i < 5; i++) {
            float r = 0.055f + i * 0.012f;
            // Alpha falls from 0.85 to 0.33 of 255 as the radius grows from 0.055 to 0.103.
            float a = Math.round(255f * (0.85f - i * 0.13f));
            Billboard.quad(buf, mat, (float) (st.x - cam.field_1352), (float) (st.y - cam.field_1351), (float) (st.z - cam.field_1350),
                    right, up, r, (core >> 16) & 0xFF, (core >> 8) & 0xFF, core & 0xFF, Math.round(a));
        }
        // Orbiting sparks.
        for (int i = 0; i < MOTES; i++) {
            // Golden-ratio seeds and a 2.399 rad step, about the golden angle of 137.5°, spread
            // the sparks evenly around the core without clumping.
            float seed = (i * 0.6180339f) % 1.0f;
            float orb = 0.16f + 0.13f * seed;
            float incl = (seed - 0.5f) * 2.2f;                 // orbit inclination
            // Speeds in steps of 0.05 keep each spark on a whole turn when phase wraps.
            float ang = st.phase * (0.7f + Math.round(seed * 20f) / 20f) + i * 2.399f;
            float ox = class_3532.method_15362(ang) * orb;
            float oz = class_3532.method_15374(ang) * orb;
            // incl spans −1.1 to 1.1 across seeds, so the sparks' orbit planes differ.
            float oy = oz * class_3532.method_15374(incl);
            oz *= class_3532.method_15362(incl);
            oy += 0.04f * class_3532.method_15374(st.phase * 1.7f + seed * 9f);  // gentle vertical flutter
            float twinkle = 0.45f + 0.55f * Math.abs(class_3532.method_15374(ang * 0.5f));
            Billboard.quad(buf, mat, (float) (st.x + ox - cam.field_1352), (float) (st.y + oy - cam.field_1351), (float) (st.z + oz - cam.field_1350),
                    right, up, 0.022f + 0.012f * seed, (sparkC >> 16) & 0xFF, (sparkC >> 8) & 0xFF, sparkC & 0xFF, Math.round(255f * twinkle));
        }
    }


    private static double sq(double v) { return v * v; }

    /**
     * Emit the animated pet model as specks in a local frame centred at
     * ({@code atX}, {@code atZ}) and lifted by the pet's hover height, using the
     * same pose as in-world.
     */
    public static void modelPreview(Pets.Worn worn, float time, float atX, float atZ, LocalSpeckSink sink) {
        if (worn == null) return;
        Pets.Pet pet = worn.pet();
        // Previews run at a fixed drive of 0.45, between idle and full stride.
        float phase = time * rateOf(pet, 0.45f);
        if (pet.gait() == Pets.Gait.ORBIT) {
            for (int i = 0; i < MOTES; i++) {
                float seed = (i * 0.6180339f) % 1.0f;
                float orb = 0.16f + 0.13f * seed, incl = (seed - 0.5f) * 2.2f, ang = phase * (0.7f + seed) + i * 2.399f;
                float ox = class_3532.method_15362(ang) * orb, oz = class_3532.method_15374(ang) * orb, oy = oz * class_3532.method_15374(incl);
                sink.speck(atX + ox, pet.hover() + oy, atZ + oz * class_3532.method_15362(incl), 0.05f, worn.accent());
            }
            sink.speck(atX, pet.hover(), atZ, 0.12f, worn.body());
            return;
        }
        float[] out = new float[9];                        // x,y,z + deform (cos,sin,kind,sx,sy,sz)
        // FINE is 1, the same shape fitOf measures.
        for (Speck s : shapeOf(pet, FINE)) {
            pose(pet.gait(), phase, 0.45f, s, out);
            sink.speck(atX + out[0] * pet.scale(), pet.hover() + out[1] * pet.scale(), atZ + out[2] * pet.scale(),
                    0.0775f * pet.scale(), colorOf(worn, s, phase));
        }
    }

    /**
     * Emit the pet to a {@link LocalSpeckSink} in a flat three-quarter projection:
     * {@code px = x·0.82 + z·0.57}, screen-height = model-y, centred vertically on
     * the pet's fit. {@code time} drives the idle gait animation. Sizing matches
     * {@link #extent}.
     */
    public static void preview(Pets.Worn worn, float time, LocalSpeckSink sink) {
        if (worn == null) return;
        Pets.Pet pet = worn.pet();
        float phase = time * rateOf(pet, 0.45f);
        if (pet.gait() == Pets.Gait.ORBIT) {
            // Wisps have no body: an orbiting spark cloud around a glowing core.
            for (int i = 0; i < MOTES; i++) {
                float seed = (i * 0.6180339f) % 1.0f;
                float orb = 0.16f + 0.13f * seed, ang = phase * (0.7f + seed) + i * 2.399f;
                sink.speck(class_3532.method_15362(ang) * orb, class_3532.method_15374(ang) * orb, 0f,
                        0.05f, worn.accent());
            }
            sink.speck(0f, 0f, 0f, 0.14f, worn.body());
            return;
        }
        float[] out = new float[9];                        // x,y,z + deform (cos,sin,kind,sx,sy,sz)
        float[] fit = fitOf(pet);                          // projected half-width/half-height and vertical centre
        float scale = pet.scale();
        for (Speck s : shapeOf(pet, 1f)) {                  // one speck per model pixel
            pose(pet.gait(), phase, 0.45f, s, out);
            // 0.82² + 0.57² ≈ 0.997, so this projection keeps widths within a fraction of a
            // percent.
            float px = out[0] * 0.82f + out[2] * 0.57f;    // project the ANIMATED offsets…
            sink.speck(px * scale,
                    (out[1] - fit[2]) * scale, 0f,         // …centred on the fit's vertical centre
                    0.071875f * scale, colorOf(worn, s, phase));
        }
    }

    /** The pet's preview half-extents {@code {halfWidth, halfHeight}} on the
     *  projected screen axes. */
    public static float[] extent(Pets.Pet pet) {
        if (pet.gait() == Pets.Gait.ORBIT) return new float[] {0.33f, 0.33f}; // orb + halo
        float[] fit = fitOf(pet);
        float scale = pet.scale();
        return new float[] {fit[0] * scale, fit[1] * scale};
    }

    /** Per-pet framing fit: {@code {projected half-width, projected half-height,
     *  vertical centre}} of the rest-pose shape, with a small margin; cached and
     *  cleared together with the shapes. */
    private static final Map<String, float[]> FITS = new HashMap<>();

    private static float[] fitOf(Pets.Pet pet) {
        return FITS.computeIfAbsent(pet.id(), id -> {
            float w = 0.01f, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (Speck s : shapeOf(pet, 1f)) {
                // Same projection as preview but on the rest pose, so animated specks can reach
                // slightly past the fit. The 12% and 18% margins leave room for that.
                float px = s.x() * 0.82f + s.z() * 0.57f;
                w = Math.max(w, Math.abs(px));
                lo = Math.min(lo, s.y());
                hi = Math.max(hi, s.y());
            }
            float centre = (lo + hi) / 2f;
            // The 0.01 floors keep flat or one-row shapes from getting a zero extent.
            return new float[] {w * 1.12f, Math.max(0.01f, (hi - lo) / 2f) * 1.18f, centre};
        });
    }
}

package dev.weldera.aurora.optimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * The block-breaking part of an explosion, run on the client: rays leave the centre in every
 * direction and lose strength with distance and with the blast resistance of each block they
 * cross. Blocks of the given kinds that a ray still reaches become air in the client world.
 * No sound, particles, fire or entity damage; the caller plays the sound.
 */
final class ClientExplosion {
    /** Strength a ray loses per 0.3-block step. */
    private static final float STEP_LOSS = 0.22500001f;
    /** Blast resistance of water, which the centre gets when still water lies beside it. */
    private static final float WATER_RESISTANCE = 100f;

    private final class_638 world;
    private final class_243 center;
    private final float power;
    private final class_2338 origin;
    private final boolean waterAdjacent;
    private final List<class_2248> destroys;

    ClientExplosion(class_638 world, class_243 center, float power, class_2338 origin,
                    boolean waterAdjacent, List<class_2248> destroys) {
        this.world = world;
        this.center = center;
        this.power = power;
        this.origin = origin;
        this.waterAdjacent = waterAdjacent;
        this.destroys = destroys;
    }

    /** Runs the blast; returns each block it changed with its state from before. */
    Map<class_2338, class_2680> explode() {
        Set<class_2338> reached = new HashSet<>();
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    // One ray per point on the surface of a 16x16x16 grid.
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / len * 0.3;
                    dy = dy / len * 0.3;
                    dz = dz / len * 0.3;
                    double x = center.field_1352, y = center.field_1351, z = center.field_1350;
                    // Each ray starts at 70% to 130% of the power.
                    float strength = power * (0.7f + world.field_9229.method_43057() * 0.6f);
                    for (; strength > 0; strength -= STEP_LOSS) {
                        pos.method_10103(class_3532.method_15357(x), class_3532.method_15357(y),
                                class_3532.method_15357(z));
                        if (!world.method_22340(pos)) break;
                        class_2680 state = world.method_8320(pos);
                        float resistance = resistance(pos, state);
                        if (resistance >= 0) strength -= (resistance + 0.3f) * 0.3f;
                        if (strength > 0 && destroys.contains(state.method_26204())) reached.add(pos.method_10062());
                        x += dx;
                        y += dy;
                        z += dz;
                    }
                }
            }
        }
        // Written after every ray has run, so a block broken early cannot let later rays further.
        Map<class_2338, class_2680> written = new HashMap<>();
        class_2680 air = class_2246.field_10124.method_9564();
        for (class_2338 p : reached) {
            written.put(p, world.method_8320(p));
            world.method_8501(p, air);
        }
        return written;
    }

    /** Blast resistance at pos, or -1 where nothing (air without water) slows the ray. */
    private float resistance(class_2338 pos, class_2680 state) {
        if (waterAdjacent && origin.equals(pos)) return WATER_RESISTANCE;
        boolean water = world.method_8316(pos).method_15767(class_3486.field_15517);
        if (state.method_26215() && !water) return -1;
        float block = state.method_26204().method_9520();
        return water ? Math.max(block, WATER_RESISTANCE) : block;
    }
}

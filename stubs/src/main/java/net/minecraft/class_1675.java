// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

/** Projectile helpers. */
public class class_1675 {
    /**
     * The nearest entity (other than {@code entity}) in {@code box} whose box the segment
     * crosses within {@code maxDistanceSq} of {@code min}; null when none.
     */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box,
                                          Predicate<class_1297> predicate, double maxDistanceSq) {
        double best = maxDistanceSq;
        class_3966 hit = null;
        for (class_1297 other : entity.method_73183().method_8333(entity, box, predicate)) {
            class_238 target = other.method_5829();
            Optional<class_243> at = target.method_992(min, max);
            if (at.isEmpty()) continue;
            double d = min.method_1025(at.get());
            if (d < best) {
                best = d;
                hit = new class_3966(other, at.get());
            }
        }
        return hit;
    }
}

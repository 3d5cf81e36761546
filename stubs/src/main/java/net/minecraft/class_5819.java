// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Random;

/** A random source. */
public interface class_5819 {
    /** Uniform in [0, 1). */
    float method_43057();

    /** A source over java.util.Random. */
    static class_5819 create() {
        Random random = new Random();
        return random::nextFloat;
    }
}

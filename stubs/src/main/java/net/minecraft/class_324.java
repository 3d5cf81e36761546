// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Block colours: the tint provider registered for each block. */
public class class_324 {
    private final Map<class_2248, Provider> providers = new HashMap<>();

    /** Registers a provider for blocks; a later one replaces an earlier one. */
    public void method_1690(Provider provider, class_2248... blocks) {
        for (class_2248 block : blocks) providers.put(block, provider);
    }

    /** Tint of a block state at a position; world and pos may be null. */
    @FunctionalInterface
    public interface Provider {
        int getColor(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
    }
}

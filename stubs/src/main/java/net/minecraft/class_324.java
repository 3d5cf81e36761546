// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Block colours: nothing is tinted here, so registered providers are not kept. */
public class class_324 {
    /** Registers a provider for blocks. */
    public void method_1690(Provider provider, class_2248... blocks) {
    }

    /** Tint of a block state at a position; world and pos may be null. */
    @FunctionalInterface
    public interface Provider {
        int getColor(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
    }
}

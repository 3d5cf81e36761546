// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Particle types, each its own instance. */
public class class_2398 {
    public static final class_2394 field_49139 = new Simple("gust_emitter_small");

    private record Simple(String id) implements class_2394 {
    }
}

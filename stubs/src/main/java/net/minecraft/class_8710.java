// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A custom payload: carries its type id. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** A payload type, by channel id. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}

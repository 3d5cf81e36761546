// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A set of data components. */
public interface class_9323 {
    <T> T method_58694(class_9334.Type<? extends T> type);

    default <T> T method_58695(class_9334.Type<? extends T> type, T fallback) {
        T value = method_58694(type);
        return value != null ? value : fallback;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public interface class_8710 {
    public static class class_9154<T> {
    }
}

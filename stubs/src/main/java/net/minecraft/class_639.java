// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A server address; nothing reads its host or port here. */
public final class class_639 {
    private class_639() {
    }

    /** Parses "host", "host:port" or "[v6]:port". */
    public static class_639 method_2950(String address) {
        return new class_639();
    }
}

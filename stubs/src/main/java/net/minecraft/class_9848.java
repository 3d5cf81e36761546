// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Packed ARGB colour helpers. */
public final class class_9848 {
    /** Alpha, 0..255. */
    public static int method_61320(int argb) {
        return argb >>> 24;
    }

    /** Red, 0..255. */
    public static int method_61327(int argb) {
        return argb >> 16 & 0xFF;
    }

    /** Green, 0..255. */
    public static int method_61329(int argb) {
        return argb >> 8 & 0xFF;
    }

    /** Blue, 0..255. */
    public static int method_61331(int argb) {
        return argb & 0xFF;
    }

    /** The colour with its alpha replaced. */
    public static int method_61330(int alpha, int argb) {
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Channel-wise product of two colours, each channel scaled to 0..255. */
    public static int method_61322(int a, int b) {
        return mul(a >>> 24, b >>> 24) << 24 | mul(a >> 16 & 0xFF, b >> 16 & 0xFF) << 16
                | mul(a >> 8 & 0xFF, b >> 8 & 0xFF) << 8 | mul(a & 0xFF, b & 0xFF);
    }

    private static int mul(int x, int y) {
        return x * y / 255;
    }
}

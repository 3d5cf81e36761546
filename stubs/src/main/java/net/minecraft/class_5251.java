// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A text colour (RGB).
public final class class_5251 {
    private class_5251() {
    }

    public static class_5251 method_27717(int rgb) {
        return new class_5251();
    }
}

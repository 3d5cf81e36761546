// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A widget tooltip: keeps its text. */
public class class_7919 {
    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    /** A tooltip showing a text. */
    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }

    /** Host: the text, for printing a screen. */
    public class_2561 message() {
        return message;
    }
}

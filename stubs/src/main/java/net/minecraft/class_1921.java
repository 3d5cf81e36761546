// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render layer: a named setup. Nothing is drawn, so it only keeps what it was made from. */
public class class_1921 {
    private final String name;
    private final class_12247 setup;

    private class_1921(String name, class_12247 setup) {
        this.name = name;
        this.setup = setup;
    }

    /** Makes a layer from a name and a setup. */
    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    @Override
    public String toString() {
        return name;
    }
}

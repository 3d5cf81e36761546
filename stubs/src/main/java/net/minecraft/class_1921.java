// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render layer: a named setup. Nothing is drawn, so it only keeps its name. */
public class class_1921 {
    private final String name;

    private class_1921(String name) {
        this.name = name;
    }

    /** Makes a layer from a name and a setup. */
    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

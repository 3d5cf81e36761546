// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Shield model: a plate and a handle. */
public class class_600 extends class_3879<Object> {
    private final class_630 plate = new class_630();
    private final class_630 handle = new class_630();

    /** Plate. */
    public class_630 method_23774() {
        return plate;
    }

    /** Handle. */
    public class_630 method_23775() {
        return handle;
    }
}

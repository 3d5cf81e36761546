// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A tracked data key of an entity, holding values of type T. */
public class class_2940<T> {
    private final int id;

    public class_2940(int id) {
        this.id = id;
    }

    /** Index of the key in its entity's data. */
    public int method_12713() {
        return id;
    }
}

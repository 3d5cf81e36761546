// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Where an item is displayed. */
public enum class_811 {
    field_4317(false),
    field_4320(false),
    field_4321(true),
    field_4322(true),
    field_4323(false);

    private final boolean firstPerson;

    class_811(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    /** Held in a first-person hand. */
    public boolean method_29998() {
        return firstPerson;
    }
}

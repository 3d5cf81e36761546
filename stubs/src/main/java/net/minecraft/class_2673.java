// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A world event (a sound or particle effect by id) at a block. */
public class class_2673 {
    private final int eventId;

    public class_2673(int eventId) {
        this.eventId = eventId;
    }

    public int method_11532() {
        return eventId;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A world event (a sound or particle effect by id) at a block. */
public class class_2673 {
    private final int eventId;
    private final class_2338 pos;
    private final int data;

    public class_2673(int eventId, class_2338 pos, int data) {
        this.eventId = eventId;
        this.pos = pos;
        this.data = data;
    }

    public int method_11532() {
        return eventId;
    }

    public class_2338 pos() {
        return pos;
    }

    public int data() {
        return data;
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Render command queue that can hand out sub-queues drawn in a given order. */
public interface class_11659 extends class_11785 {
    /** The queue for an order slot. */
    class_11785 method_73529(int order);

    /** Writes custom geometry for a queued pose entry. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }

    /** A custom command run at draw time. */
    @FunctionalInterface
    interface class_11947 {
        void render();
    }
}

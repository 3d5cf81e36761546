package dev.weldera.aurora.render;

/**
 * Per-thread render context for armor rendering. The flags are set right
 * before rendering and cleared after, so code running during that render
 * can read whether the wearer is blocking or hurt.
 */
public final class ArmorRenderContext {
    private ArmorRenderContext() {}

    /**
     * Each thread sees only its own flags. remove() in clear() stops a stale state from reaching a
     * later render on the same thread.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    /**
     * Flags describing the in-flight render frame.
     */
    public record State(boolean blocking, boolean hurt) {}

    /** Marks the start of a render frame with the given context. */
    public static void set(boolean blocking, boolean hurt) {
        CURRENT.set(new State(blocking, hurt));
    }

    /** Clears the context. Always call this in a finally block. */
    public static void clear() {
        CURRENT.remove();
    }

    /**
     * Returns the current thread's render context, or {@code null} when none
     * has been set.
     */
    public static State get() {
        // This is null outside a set()/clear() window.
        return CURRENT.get();
    }
}

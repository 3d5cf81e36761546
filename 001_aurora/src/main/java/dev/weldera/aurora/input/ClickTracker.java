package dev.weldera.aurora.input;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rolling one-second click counter for LMB/RMB, fed by press events.
 * The deques are synchronized because presses and reads may happen on
 * different threads.
 */
public final class ClickTracker {
    private ClickTracker() {}

    private static final long WINDOW_MS = 1000L;
    private static final Deque<Long> left = new ArrayDeque<>();
    private static final Deque<Long> right = new ArrayDeque<>();

    /** Record a click press (GLFW button code: 0 LMB, 1 RMB). No-op otherwise. */
    public static void onPress(int button) {
        // Buttons other than 0 and 1 have no queue and are ignored.
        Deque<Long> d = queueFor(button);
        if (d == null) return;
        synchronized (d) {
            // Wall-clock timestamps in press order; front pruning in cps relies on that order.
            d.addLast(System.currentTimeMillis());
        }
    }

    /** Clicks within the last second for the button (0=LMB, 1=RMB), else 0. */
    public static int cps(int button) {
        Deque<Long> d = queueFor(button);
        if (d == null) return 0;
        long cutoff = System.currentTimeMillis() - WINDOW_MS;
        synchronized (d) {
            while (!d.isEmpty() && d.peekFirst() < cutoff) d.pollFirst();
            return d.size();
        }
    }

    private static Deque<Long> queueFor(int button) {
        if (button == 0) return left;
        if (button == 1) return right;
        return null;
    }
}

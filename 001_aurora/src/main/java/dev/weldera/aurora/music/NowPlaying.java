package dev.weldera.aurora.music;

/** A snapshot of the currently playing track. */
public record NowPlaying(
        String artKey, String title, String artist,
        long durationMs, long progressMs, boolean playing, long stampNanos) {

    /** Extrapolated progress as of now (clamped to duration). */
    public long progressNow() {
        if (!playing) return progressMs;
        // While playing, adds the time elapsed since stampNanos, e.g. 10000 ms plus 2.5 s elapsed
        // gives 12500. A duration of 0 or less means no clamp.
        long ms = progressMs + (System.nanoTime() - stampNanos) / 1_000_000L;
        return durationMs > 0 ? Math.min(ms, durationMs) : ms;
    }
}

/*
 * Keeps the latest fog start/end judgement in static fields along with a timestamp. Suppression is
 * reported only if a recording exists and is under one second old, so record must keep being
 * called for the flag to stay true.
 */
package dev.weldera.aurora.ambience;

public final class SkyFogState {
    private static final long STALE_AFTER_NANOS = 1_000_000_000L;
    private static boolean skyFogSuppressed;
    private static long lastUpdateNanos;

    private SkyFogState() {
    }

    public static void record(float fogStart, float fogEnd) {
        lastUpdateNanos = System.nanoTime();
        skyFogSuppressed = isSuppressed(fogStart, fogEnd);
    }

    public static boolean isSkyFogSuppressed() {
        // A value of zero means nothing has been recorded since startup or since reset.
        if (lastUpdateNanos == 0L) {
            return false;
        }

        // Comparing the difference of two nanoTime values, rather than the raw values, keeps the
        // check correct across counter overflow.
        if (System.nanoTime() - lastUpdateNanos > STALE_AFTER_NANOS) {
            return false;
        }

        return skyFogSuppressed;
    }

    public static void reset() {
        skyFogSuppressed = false;
        lastUpdateNanos = 0L;
    }

    private static boolean isSuppressed(float fogStart, float fogEnd) {
        if (!Float.isFinite(fogStart) || !Float.isFinite(fogEnd)) {
            return true;
        }

        if (fogEnd <= fogStart) {
            return true;
        }

        float viewDistanceBlocks = resolveViewDistanceBlocks();
        float fogEndThreshold = Math.max(1024.0F, viewDistanceBlocks * 3.0F);
        float fogSpanThreshold = viewDistanceBlocks * 2.0F;
        // Example: at 12 chunks (192 blocks), the end threshold is max(1024, 576) = 1024 and the
        // span threshold is 384, so fog from 0 to 400 counts as suppressed.
        return fogEnd >= fogEndThreshold || (fogEnd - fogStart) >= fogSpanThreshold;
    }

    private static float resolveViewDistanceBlocks() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1690 == null) {
            return 1024.0F;
        }

        Integer chunks = client.field_1690.method_42503().method_41753();
        // Falls back to 1024 blocks when the client or its options are missing. The chunk count is
        // floored at 2, so the result is never below 32 blocks.
        return chunks == null ? 1024.0F : Math.max(2, chunks) * 16.0F;
    }
}

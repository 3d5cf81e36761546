// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Vertex consumer provider: hands out a consumer per render layer. */
public interface class_4597 {
    /** The consumer for a layer. */
    class_4588 method_73477(class_1921 layer);

    /** An immediate provider over an allocator. */
    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598(allocator);
    }

    /** Immediate provider: draws on demand. Nothing reaches a GPU here; the vertices drawn are counted for the host. */
    class class_4598 implements class_4597 {
        private static final java.util.concurrent.atomic.AtomicLong DRAWN = new java.util.concurrent.atomic.AtomicLong();
        // Vertices written per layer and not yet drawn.
        private final java.util.Map<class_1921, long[]> pending = new java.util.HashMap<>();

        public class_4598(class_9799 allocator) {
        }

        /** Host: vertices drawn by every provider so far. */
        public static long drawn() {
            return DRAWN.get();
        }

        @Override
        public class_4588 method_73477(class_1921 layer) {
            long[] count = pending.computeIfAbsent(layer, l -> new long[1]);
            return new class_4588() {
                @Override
                public class_4588 method_22918(org.joml.Matrix4f matrix, float x, float y, float z) {
                    count[0]++;
                    return this;
                }
            };
        }

        /** Draws every pending layer. */
        public void method_22993() {
            for (long[] c : pending.values()) DRAWN.addAndGet(c[0]);
            pending.clear();
        }

        /** Draws one pending layer. */
        public void method_22994(class_1921 layer) {
            long[] c = pending.remove(layer);
            if (c != null) DRAWN.addAndGet(c[0]);
        }
    }
}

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

    /** Immediate provider: draws on demand. Nothing reaches a GPU here, so drawing does nothing. */
    class class_4598 implements class_4597 {
        private static final class_4588 DROP = new class_4588() {
        };
        private final class_9799 allocator;

        public class_4598(class_9799 allocator) {
            this.allocator = allocator;
        }

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return DROP;
        }

        /** Draws every pending layer. */
        public void method_22993() {
        }

        /** Draws one pending layer. */
        public void method_22994(class_1921 layer) {
        }
    }
}

// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.vertex;

/** A vertex layout; nothing is uploaded here, so it carries no elements. */
public class VertexFormat {
    public VertexFormat() {
    }

    /** Draw mode. */
    public enum class_5596 {
        field_27382(4, 6);

        class_5596(int vertexCount, int indexCount) {
        }
    }

    /** Index type: the size of one index in bytes. */
    public static final class class_5595 {
        public final int bytes;

        public class_5595(int bytes) {
            this.bytes = bytes;
        }
    }
}

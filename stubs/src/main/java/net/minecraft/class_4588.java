// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Vertex consumer. Nothing is drawn here, so every call is accepted and chained. */
public interface class_4588 {
    /** Vertex at a position transformed by a matrix. */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    /** Vertex at a position transformed by a stack entry. */
    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    /** Colour as packed ARGB. */
    default class_4588 method_39415(int argb) {
        return this;
    }

    /** Colour as four channels 0..255. */
    default class_4588 method_1336(int r, int g, int b, int a) {
        return this;
    }

    /** Line width. */
    default class_4588 method_75298(float width) {
        return this;
    }

    /** Normal transformed by a stack entry. */
    default class_4588 method_61959(class_4587.class_4665 entry, Vector3f normal) {
        return this;
    }
}

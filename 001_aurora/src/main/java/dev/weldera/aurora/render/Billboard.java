/*
 * Emits one flat-coloured quad centred on a point and spanned by two given axis vectors, typically
 * the camera's right and up.
 */
package dev.weldera.aurora.render;

import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class Billboard {

    private Billboard() {}

    static void quad(class_4588 vc, Matrix4f pose,
                     float cx, float cy, float cz,
                     Vector3f right, Vector3f up,
                     float h,
                     int red, int green, int blue, int alpha) {
        // h is a half-extent, so unit axes give a square 2h wide.
        float rx = right.x * h, ry = right.y * h, rz = right.z * h;
        float ux = up.x * h, uy = up.y * h, uz = up.z * h;

        // Corners go -right-up, -right+up, +right+up, +right-up, tracing the square in a single
        // winding direction.
        vc.method_22918(pose, cx - rx - ux, cy - ry - uy, cz - rz - uz).method_1336(red, green, blue, alpha);
        vc.method_22918(pose, cx - rx + ux, cy - ry + uy, cz - rz + uz).method_1336(red, green, blue, alpha);
        vc.method_22918(pose, cx + rx + ux, cy + ry + uy, cz + rz + uz).method_1336(red, green, blue, alpha);
        vc.method_22918(pose, cx + rx - ux, cy + ry - uy, cz + rz - uz).method_1336(red, green, blue, alpha);
    }
}

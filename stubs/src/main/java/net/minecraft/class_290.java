// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

/** The game's vertex formats. */
public final class class_290 {
    public static final VertexFormat field_1592 = new VertexFormat();
}

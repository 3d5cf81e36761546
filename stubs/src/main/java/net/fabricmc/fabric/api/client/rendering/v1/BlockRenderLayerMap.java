// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_11515;
import net.minecraft.class_2248;

/** The render layer chosen for each block; nothing is drawn, so it is not kept. */
public final class BlockRenderLayerMap {
    public static void putBlock(class_2248 block, class_11515 layer) {
    }
}

// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_11515;
import net.minecraft.class_2248;

/** The render layer chosen for each block, kept for the host to read. */
public final class BlockRenderLayerMap {
    private static final Map<class_2248, class_11515> BLOCKS = Collections.synchronizedMap(new LinkedHashMap<>());

    private BlockRenderLayerMap() {
    }

    public static void putBlock(class_2248 block, class_11515 layer) {
        BLOCKS.put(block, layer);
    }

    public static void putBlocks(class_11515 layer, class_2248... blocks) {
        for (class_2248 b : blocks) putBlock(b, layer);
    }

    /** The layer registered for the block, or null. */
    public static class_11515 getBlockLayer(class_2248 block) {
        return BLOCKS.get(block);
    }

    public static Map<class_2248, class_11515> blocks() {
        return Collections.unmodifiableMap(BLOCKS);
    }
}

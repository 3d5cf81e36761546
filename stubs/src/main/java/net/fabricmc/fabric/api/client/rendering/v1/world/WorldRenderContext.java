// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11659;
import net.minecraft.class_4587;

/** What a world-render listener is handed; the host supplies it when it fires the events. */
public interface WorldRenderContext {
    class_4587 matrices();

    class_11659 commandQueue();
}

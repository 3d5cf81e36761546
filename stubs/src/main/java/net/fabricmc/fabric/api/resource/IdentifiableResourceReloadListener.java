// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

/** A reload listener with an id. */
public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}

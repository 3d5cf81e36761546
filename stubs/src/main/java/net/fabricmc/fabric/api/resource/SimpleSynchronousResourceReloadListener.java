// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3300;

/** A reload listener that does its work at once, on the thread that runs the reload. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void method_14491(class_3300 manager);
}

// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/** Reload listeners per resource type and the built-in packs mods declare, kept for the host. */
public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new HashMap<>();

    /** Built-in packs in registration order. */
    public static final List<BuiltinPack> BUILTIN_PACKS = new CopyOnWriteArrayList<>();

    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    /** Adds a listener; one whose id is already registered is refused. */
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("reload listener registered twice: " + listener.getFabricId());
            }
        }
        listeners.add(listener);
    }

    /** What the host calls on a reload: runs every synchronous listener, in order. */
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l instanceof SimpleSynchronousResourceReloadListener s) s.method_14491(manager);
        }
    }

    /** Registers a pack found under resourcepacks/<id path> in the mod's jar; true when it was added. */
    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 displayName,
                                                      ResourcePackActivationType activationType) {
        for (BuiltinPack p : BUILTIN_PACKS) if (p.id().equals(id)) return false;
        BUILTIN_PACKS.add(new BuiltinPack(id, container, displayName, activationType));
        return true;
    }

    public record BuiltinPack(class_2960 id, ModContainer container, class_2561 displayName,
                              ResourcePackActivationType activationType) {
    }
}

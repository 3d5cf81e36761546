// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only the before- and after-entities stages exist in this stub; Fabric API defines further world
 * render stages.
 */
public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(ls -> context -> {
        for (BeforeEntities l : ls) l.beforeEntities(context);
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(ls -> context -> {
        for (AfterEntities l : ls) l.afterEntities(context);
    });

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}

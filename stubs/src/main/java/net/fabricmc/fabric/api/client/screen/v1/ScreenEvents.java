// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Global init events, plus events kept per screen instance (dropped with the screen). */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (BeforeInit l : ls) l.beforeInit(client, screen, w, h);
    });

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    private static final Map<class_437, PerScreen> SCREENS = new WeakHashMap<>();

    private static synchronized PerScreen of(class_437 screen) {
        if (screen == null) throw new NullPointerException("screen");
        return SCREENS.computeIfAbsent(screen, s -> new PerScreen());
    }

    public static Event<Remove> remove(class_437 screen) {
        return of(screen).remove;
    }

    public static Event<BeforeRender> beforeRender(class_437 screen) {
        return of(screen).beforeRender;
    }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return of(screen).afterRender;
    }

    /**
     * Fabric API also gives each screen beforeTick and afterTick events; this stub keeps only the
     * remove and the two render events per screen.
     */
    private static final class PerScreen {
        final Event<Remove> remove = new Event<>(ls -> screen -> {
            for (Remove l : ls) l.onRemove(screen);
        });
        final Event<BeforeRender> beforeRender = new Event<>(ls -> (screen, ctx, mx, my, delta) -> {
            for (BeforeRender l : ls) l.beforeRender(screen, ctx, mx, my, delta);
        });
        final Event<AfterRender> afterRender = new Event<>(ls -> (screen, ctx, mx, my, delta) -> {
            for (AfterRender l : ls) l.afterRender(screen, ctx, mx, my, delta);
        });
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(class_437 screen);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}

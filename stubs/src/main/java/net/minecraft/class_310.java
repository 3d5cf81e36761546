// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;

/**
 * The client: one instance, made on first use. It holds the window (854x480 at GUI scale 2), the
 * options, the open screen, the session and, once the host joins one, the world, player and
 * connection. Work handed to {@link #execute} waits for the host's {@link #runTasks}.
 */
public class class_310 {
    private static class_310 instance;

    /** Run directory (config/, mods/, screenshots/ under it); the host sets it. */
    public File field_1697 = new File(System.getProperty("user.dir"));
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_761 field_1769 = new class_761();
    public final class_329 field_1705 = new class_329();
    public final class_312 field_1729 = new class_312();
    public final Keyboard field_1774 = new Keyboard();
    public final DebugEntries field_61504 = new DebugEntries();
    public final class_11697 field_61502 = new class_11697();

    /** Open screen, or null in game. */
    public class_437 field_1755;
    /** World and local player: null until the host joins a world. */
    public class_638 field_1687;
    public class_746 field_1724;
    /** What the crosshair points at, and the entity among it; null when nothing. */
    public class_239 field_1765;
    public class_1297 field_1692;
    /** Entity the camera follows; the player when null. */
    public class_1297 cameraEntity;
    /** Connection while in a world; null otherwise. */
    public class_634 networkHandler;
    /** Server entry while on a server; null in single player or out of a world. */
    private class_642 serverEntry;
    /** True while playing a local (integrated) world. */
    public boolean singleplayer;
    /** Frames in the last second; the host sets it. */
    public int currentFps;
    /** False once a stop was asked for. */
    public volatile boolean running = true;

    class_320 field_1726 = new class_320("Player", UUID.nameUUIDFromBytes("Player".getBytes()), "",
            Optional.empty(), Optional.empty());
    class_7853 field_39068;
    UserApiService field_26902 = UserApiService.OFFLINE;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(854, 480, 2);
    private final class_1060 textures = new class_1060();
    private final class_9779 tickCounter = new class_9779();
    private final class_276 framebuffer = new class_276(854, 480, true);
    private final class_3283 packs = new class_3283();
    private final class_3300 resources = class_3300.classPath(class_310.class.getClassLoader());
    private final class_10151 shaders = new class_10151();
    private final SoundManager sounds = new SoundManager();
    private final SkinProvider skins = new SkinProvider();
    private final BufferBuilders buffers = new BufferBuilders();
    private final ApiServices services = new ApiServices(new MinecraftSessionService(Proxy.NO_PROXY));

    protected class_310() {
    }

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** Whether the HUD is drawn (F1 not pressed). */
    public static boolean method_1498() {
        return !method_1551().field_1690.field_1842;
    }

    /** Runs the work later, on the client thread; see {@link #runTasks}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host, on the client thread: runs the work queued so far, in order. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Shows a screen (null for none): the old one is told it is removed, the new one is sized to the GUI. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) {
            old.method_25432();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Leaves the world and shows the screen. */
    public void method_76795(class_437 screen, boolean transferring) {
        field_1687 = null;
        field_1724 = null;
        field_1765 = null;
        field_1692 = null;
        cameraEntity = null;
        networkHandler = null;
        serverEntry = null;
        singleplayer = false;
        method_1507(screen);
    }

    /** Asks the game to stop; the host ends its loop. */
    public void method_1592() {
        running = false;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_320 method_1548() {
        return field_1726;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1542() {
        return singleplayer;
    }

    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_9779 method_61966() {
        return tickCounter;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_3283 method_1520() {
        return packs;
    }

    public class_3300 method_1478() {
        return resources;
    }

    /** Reloads resources: the reload listeners run now, on this thread. */
    public CompletableFuture<Void> method_1521() {
        ResourceManagerHelper.get(class_3264.field_14188).reload(resources);
        return CompletableFuture.completedFuture(null);
    }

    /** Loading overlay; never shown here. */
    public Object method_18506() {
        return null;
    }

    public SoundManager method_1483() {
        return sounds;
    }

    public class_10151 method_62887() {
        return shaders;
    }

    public Proxy method_1487() {
        return Proxy.NO_PROXY;
    }

    public ApiServices method_73361() {
        return services;
    }

    public SkinProvider method_1582() {
        return skins;
    }

    public int method_47599() {
        return currentFps;
    }

    public BufferBuilders method_22940() {
        return buffers;
    }

    /** Keyboard: holds the clipboard text. */
    public static class Keyboard {
        private String clipboard = "";

        public void method_1455(String text) {
            clipboard = text == null ? "" : text;
        }

        public String method_1460() {
            return clipboard;
        }
    }

    /** Debug overlay entries the player switched on (F3 options), by id. */
    public static class DebugEntries {
        private final Set<class_2960> shown = ConcurrentHashMap.newKeySet();

        public boolean method_72772(class_2960 entry) {
            return shown.contains(entry);
        }

        /** Host: switches an entry on or off. */
        public void set(class_2960 entry, boolean on) {
            if (on) shown.add(entry); else shown.remove(entry);
        }
    }

    /** Sound manager. No audio here: sounds are kept in order, as a record of what was played. */
    public static class SoundManager {
        private final List<class_1113> played = new CopyOnWriteArrayList<>();

        public void method_4873(class_1113 sound) {
            played.add(sound);
        }
    }

    /** Skins for profiles. Skin downloads are network work, so a profile gets the default skin for its UUID. */
    public static class SkinProvider {
        public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
            if (profile == null || profile.id() == null) return CompletableFuture.completedFuture(Optional.empty());
            return CompletableFuture.completedFuture(Optional.of(class_1068.method_4648(profile.id())));
        }
    }

    /** Vertex buffers: the entity draw provider. */
    public static class BufferBuilders {
        private final class_4597.class_4598 entities = new class_4597.class_4598(new class_9799(256));

        public class_4597.class_4598 method_23000() {
            return entities;
        }
    }

    /** Online services: the session service. */
    public record ApiServices(MinecraftSessionService comp_837) {
    }
}

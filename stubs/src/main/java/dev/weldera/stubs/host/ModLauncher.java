// Stand-in for Fabric Loader's part of a launch: finds the mods and runs their entrypoints.
package dev.weldera.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

/** Reads every fabric.mod.json on the class path and runs the preLaunch entrypoints, then the client
 *  ones, also of jars that a preLaunch entrypoint put on the class path. */
final class ModLauncher {
    /** The game's class loader: the host's class path plus what the launcher adds to it. */
    private static final class GameLoader extends URLClassLoader {
        GameLoader(ClassLoader parent) { super("game", new URL[0], parent); }

        void add(Path path) throws IOException { addURL(path.toUri().toURL()); }
    }

    /** A mod found on the class path: its fabric.mod.json. */
    private record Mod(String id, JsonObject json) {}

    private final GameLoader loader = new GameLoader(ModLauncher.class.getClassLoader());
    private final List<Mod> mods = new ArrayList<>();
    private final Set<URL> seen = new HashSet<>();

    void launch() throws Exception {
        Thread.currentThread().setContextClassLoader(loader);
        new FabricLauncherBase() {
            @Override public void addToClassPath(Path path, String... allowedPrefixes) {
                try {
                    loader.add(path);
                    System.out.println("[host] on the class path: " + path);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        findMods();
        run("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        // A preLaunch entrypoint may have added a jar that brings its own mod.
        findMods();
        run("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
    }

    private void findMods() throws IOException {
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            if (!seen.add(url)) continue;
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            // A mod id loads once: the first jar found with it stays.
            if (mods.stream().anyMatch(m -> m.id().equals(id))) {
                System.out.println("[host] mod " + id + " again in " + origin(url) + ": skipped");
                continue;
            }
            String name = json.has("name") ? json.get("name").getAsString() : id;
            FabricLoader.getInstance().addMod(new ModContainer(id, name, List.of(origin(url))));
            mods.add(new Mod(id, json));
            System.out.println("[host] mod " + id + " from " + origin(url));
        }
    }

    /** The jar or folder a fabric.mod.json was read from. */
    private static Path origin(URL url) {
        String s = url.toString();
        if (s.startsWith("jar:")) return Path.of(URI.create(s.substring(4, s.indexOf("!/"))));
        return Path.of(URI.create(s)).getParent();
    }

    private <T> void run(String key, Class<T> type, Consumer<T> call) throws Exception {
        for (Mod mod : mods) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                // An entry is a class name, or an object with the name as its value.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                System.out.println("[host] " + key + " " + mod.id() + ": " + name);
                call.accept(type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance()));
            }
        }
    }
}

// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    // The working directory until the host sets the run folder, as for a game started in place.
    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /** Host side: the run folder, with config/ under it. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    /** Host side: a mod the host found. */
    public void addMod(ModContainer mod) { mods.put(mod.getMetadata().getId(), mod); }
}

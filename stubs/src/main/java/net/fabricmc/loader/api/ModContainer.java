// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;

    /** Host side: a mod by its fabric.mod.json id and name, from the jar or folder it came from. */
    public ModContainer(String id, String name, List<Path> paths) {
        metadata = new ModMetadata(id, name);
        origin = new ModOrigin(paths);
    }

    public ModMetadata getMetadata() { return metadata; }

    public ModOrigin getOrigin() { return origin; }
}

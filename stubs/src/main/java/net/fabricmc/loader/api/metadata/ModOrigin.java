// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public class ModOrigin {
    private final List<Path> paths;

    public ModOrigin(List<Path> paths) { this.paths = List.copyOf(paths); }

    public List<Path> getPaths() { return paths; }
}

// Stand-in for Fabric Loader's launcher (not served by any registry here): only what the launcher mod calls.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public interface FabricLauncher {
    void addToClassPath(Path path, String... allowedPrefixes);
}

// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.loader.api.metadata;

public class ModMetadata {
    private final String id;
    private final String name;

    public ModMetadata(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }
}

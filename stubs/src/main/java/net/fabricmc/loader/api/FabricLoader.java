// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.loader.api;

public class FabricLoader {
}

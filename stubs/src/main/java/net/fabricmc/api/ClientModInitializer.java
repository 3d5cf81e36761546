// Stand-in for Fabric Loader (not served by any registry here): only what Aurora calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

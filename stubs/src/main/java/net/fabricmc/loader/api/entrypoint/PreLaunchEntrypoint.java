// Stand-in for Fabric Loader (not served by any registry here): only what the launcher mod uses.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}

// Stand-in for Fabric Loader's launcher (not served by any registry here): only what the launcher mod calls.
package net.fabricmc.loader.impl.launch;

public abstract class FabricLauncherBase implements FabricLauncher {
    private static volatile FabricLauncher launcher;

    // The launcher the host makes is the one the game runs on.
    protected FabricLauncherBase() { launcher = this; }

    public static FabricLauncher getLauncher() { return launcher; }
}

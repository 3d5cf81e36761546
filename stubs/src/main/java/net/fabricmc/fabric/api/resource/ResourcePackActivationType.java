// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    /** Off until the player turns it on. */
    NORMAL
}

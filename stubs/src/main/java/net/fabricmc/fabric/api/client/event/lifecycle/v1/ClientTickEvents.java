// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientTickEvents {
}

// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Who runs a client command: its feedback goes to the client's chat. */
public class FabricClientCommandSource {
    private final class_310 client;

    public FabricClientCommandSource(class_310 client) {
        this.client = client;
    }

    public void sendFeedback(class_2561 message) {
        if (client != null) client.field_1705.method_1743().method_1812(message);
    }
}

// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Who runs a client command: its feedback goes to the client's chat. */
public class FabricClientCommandSource {
    /** Lines sent with no client to show them, in order, for the host to print. */
    public static final List<class_2561> FEEDBACK = new CopyOnWriteArrayList<>();

    private final class_310 client;

    public FabricClientCommandSource(class_310 client) {
        this.client = client;
    }

    public class_310 getClient() {
        return client;
    }

    public void sendFeedback(class_2561 message) {
        if (client != null) client.field_1705.method_1743().method_1812(message);
        else FEEDBACK.add(message);
    }

    public void sendError(class_2561 message) {
        sendFeedback(message);
    }
}

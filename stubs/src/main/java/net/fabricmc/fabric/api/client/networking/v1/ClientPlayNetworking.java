// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;
import net.minecraft.class_8710;

/**
 * Receivers by payload id, and the payloads sent. There is no server connection here: the host
 * hands received payloads to {@link #receive} and reads what was sent from {@link #SENT}.
 */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Payloads sent to the server, in order. */
    public static final List<class_8710> SENT = new CopyOnWriteArrayList<>();

    /** Registers the receiver for an id; false (and nothing changes) when one is already there. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void send(class_8710 payload) {
        SENT.add(payload);
    }

    /** Hands a payload from the server to its receiver; false when none is registered for the id. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(class_8710.class_9154<T> id, T payload, class_310 client) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(id);
        if (handler == null) return false;
        handler.receive(payload, () -> client);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}

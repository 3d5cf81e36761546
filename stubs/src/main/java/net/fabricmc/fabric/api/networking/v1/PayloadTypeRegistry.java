// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Payload ids with their codecs, one registry per phase and direction. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_2540> CONFIGURATION_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_2540> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_2540> PLAY_S2C = new PayloadTypeRegistry<>();

    @SuppressWarnings("rawtypes")
    private final Map<class_8710.class_9154<?>, class_9139> codecs = Collections.synchronizedMap(new LinkedHashMap<>());

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_2540> configurationS2C() { return CONFIGURATION_S2C; }
    public static PayloadTypeRegistry<class_2540> playC2S() { return PLAY_C2S; }
    public static PayloadTypeRegistry<class_2540> playS2C() { return PLAY_S2C; }

    /** Registers a payload type; the same id twice in one registry is refused. */
    @SuppressWarnings("rawtypes")
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139 codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("payload type registered twice: " + id);
    }

    /** The codec registered for an id, or null. */
    @SuppressWarnings("rawtypes")
    public class_9139 get(class_8710.class_9154<?> id) {
        return codecs.get(id);
    }
}

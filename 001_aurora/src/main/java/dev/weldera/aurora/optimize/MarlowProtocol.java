package dev.weldera.aurora.optimize;

import dev.weldera.aurora.Aurora;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Client side of the "marlowcrystal" channels: announces the client version on each
 * multiplayer join, honours a server opt-out and answers anticheat challenges. Every reply
 * is best-effort; a failed send is ignored.
 */
public final class MarlowProtocol {
    private MarlowProtocol() {}

    private static final String NAMESPACE = "marlowcrystal";

    static class_2960 chan(String path) {
        // Every channel shares this namespace, so the server must use the same paths.
        return class_2960.method_60655(NAMESPACE, path);
    }

    /** Client protocol version reported to the server on join. */
    private static final int MAJOR = 1;
    private static final int MINOR = 1;
    private static final int PATCH = 0;

    /** Per-server opt-out latch. */
    private static volatile boolean optedOut;

    public static boolean optedOut() {
        return optedOut;
    }

    /**
     * The current server's address, or null without a server entry; opt-outs are remembered
     * per address so the next join to the same server starts opted out.
     */
    private static String serverKey(class_310 mc) {
        class_642 entry = mc == null ? null : mc.method_1558();
        return entry == null ? null : entry.field_3761;
    }

    /** Servers that opted out this session (bounded to the ten most recent; insertion-ordered). */
    private static final Map<String, Boolean> OPTED_OUT_SERVERS =
        Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
            // With insertion order, re-putting a known server does not move it. An eleventh
            // distinct server evicts the earliest one added.
            @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) { return size() > 10; }
        });

    /** Whether the opt-out notification was already shown for this connection; reset on join
     * and on disconnect. */
    private static volatile boolean notified;

    /** Register the payload types and the opt-out / challenge / join handlers. */
    public static void register() {
        PayloadTypeRegistry.configurationS2C().register(OptOut.ID, OptOut.CODEC);
        // The opt-out ID is also registered for the configuration phase, but only the play-phase
        // receiver below handles it.
        PayloadTypeRegistry.playS2C().register(OptOut.ID, OptOut.CODEC);
        PayloadTypeRegistry.playS2C().register(Challenge.ID, Challenge.CODEC);
        PayloadTypeRegistry.playC2S().register(OptOutAck.ID, OptOutAck.CODEC);
        PayloadTypeRegistry.playC2S().register(ChallengeResponse.ID, ChallengeResponse.CODEC);
        PayloadTypeRegistry.playC2S().register(Version.ID, Version.CODEC);

        // Server opt-out: latch it, remember the server, ack it, and show a one-time chat
        // notification per connection.
        ClientPlayNetworking.registerGlobalReceiver(OptOut.ID, (payload, context) -> {
            // The latch and the remembered address are set before the ack, so they hold even if
            // the ack send fails.
            optedOut = true;
            String key = serverKey(context.client());
            if (key != null) OPTED_OUT_SERVERS.put(key, Boolean.TRUE);
            reply(new OptOutAck());
            // Only the first opt-out per connection shows the chat line; later ones still latch
            // and ack.
            if (!notified) {
                notified = true;
                var mc = context.client();
                // The message is posted to the client executor. If no player exists by then
                // nothing is shown, yet notified stays true until the next join or disconnect.
                mc.execute(() -> {
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470("Crystal optimizer disabled: this server asked for it off.")
                            .method_27692(class_124.field_1061), false);
                    }
                });
            }
        });

        // Anticheat challenge: answer with the same id.
        ClientPlayNetworking.registerGlobalReceiver(Challenge.ID, (payload, context) -> {
            // The id is echoed unchanged and no client state is touched.
            reply(new ChallengeResponse(payload.id()));
        });

        // On each multiplayer join, restore the opt-out latch from the remembered servers
        // and announce the client version.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // When this client check is true the whole join handler is skipped. The latch keeps
            // the false left by the last disconnect and no Version is sent.
            if (client != null && client.method_1542()) return;
            String key = serverKey(client);
            // Without a server entry the key is null, so the join starts opted in.
            optedOut = key != null && OPTED_OUT_SERVERS.containsKey(key);
            notified = false; // re-arm the opt-out notification for this connection
            // The snapshot flag is always sent as false.
            sender.sendPacket(new Version(MAJOR, MINOR, PATCH, false));
        });

        // A leave always starts clean.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            optedOut = false;
            notified = false;
        });

        Aurora.LOG.debug("Crystal optimizer protocol registered");
    }

    private static void reply(class_8710 payload) {
        try {
            // Only Exception is caught; the failure is dropped with nothing logged.
            ClientPlayNetworking.send(payload);
        } catch (Exception e) {
            // Never surface a channel error.
        }
    }

    // ---- payload records ----

    /** S2C empty opt-out payload (configuration and play). */
    public record OptOut() implements class_8710 {
        public static final class_8710.class_9154<OptOut> ID = new class_8710.class_9154<>(chan("opt_out"));
        public static final class_9139<class_2540, OptOut> CODEC =
            class_9139.method_56438((v, buf) -> {}, buf -> new OptOut());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** C2S empty acknowledgement of an opt-out. */
    public record OptOutAck() implements class_8710 {
        public static final class_8710.class_9154<OptOutAck> ID = new class_8710.class_9154<>(chan("opt_out_ack"));
        public static final class_9139<class_2540, OptOutAck> CODEC =
            class_9139.method_56438((v, buf) -> {}, buf -> new OptOutAck());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** S2C anticheat challenge carrying a server-chosen int{@code id}. */
    public record Challenge(int id) implements class_8710 {
        public static final class_8710.class_9154<Challenge> ID = new class_8710.class_9154<>(chan("challenge"));
        /**
         * Writer and reader must keep the same field order and encoding, or the peer misparses the
         * payload.
         */
        public static final class_9139<class_2540, Challenge> CODEC =
            class_9139.method_56438((v, buf) -> buf.method_53002(v.id()), buf -> new Challenge(buf.readInt()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** C2S anticheat response echoing the challenge int{@code id}. */
    public record ChallengeResponse(int id) implements class_8710 {
        public static final class_8710.class_9154<ChallengeResponse> ID = new class_8710.class_9154<>(chan("challenge_response"));
        public static final class_9139<class_2540, ChallengeResponse> CODEC =
            class_9139.method_56438((v, buf) -> buf.method_53002(v.id()), buf -> new ChallengeResponse(buf.readInt()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** C2S client-version announcement (major/minor/patch varints plus a snapshot flag). */
    public record Version(int major, int minor, int patch, boolean snapshot) implements class_8710 {
        public static final class_8710.class_9154<Version> ID = new class_8710.class_9154<>(chan("version"));
        public static final class_9139<class_2540, Version> CODEC = class_9139.method_56438(
            (v, buf) -> {
                buf.method_10804(v.major());
                buf.method_10804(v.minor());
                buf.method_10804(v.patch());
                buf.method_52964(v.snapshot());
            },
            buf -> new Version(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.readBoolean())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}

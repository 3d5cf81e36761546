package dev.weldera.aurora.optimize;

import dev.weldera.aurora.mixins.LivingEntityAccessor;
import dev.weldera.aurora.module.modules.OptimizersModule;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2540;
import net.minecraft.class_2739;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.class_9334;

/**
 * Finishes eating and drinking on the client when its own use timer runs out, instead of waiting
 * a round trip for the server. The server's late confirmations of that finish (the finish status,
 * the "no longer using" flag and the burp) are then swallowed, so they cannot cut short the next
 * use or play twice.
 */
public final class ConsumableOptimizer {
    private ConsumableOptimizer() {}

    /** Entity status the server sends when it finishes the local player's item use. */
    private static final byte FINISH_STATUS = 9;
    /** How long a local finish waits for the server's confirmations. */
    private static final long HOLD_MS = 1000;
    private static final class_2960 BURP = class_2960.method_60656("entity.player.burp");

    /** Server opt-out latch, for the current connection. */
    private static volatile boolean refused;

    // Local finishes whose status, flag update and burp have not come back yet.
    private static int statuses, flags, burps;
    private static long holdUntil;

    public static boolean refused() {
        return refused;
    }

    private static boolean on() {
        OptimizersModule mod = OptimizersModule.get();
        // Only predicted on remote servers.
        return mod != null && mod.consumables() && !refused && !class_310.method_1551().method_1542();
    }

    /** Registers the server opt-out and clears the latch on every join and leave. */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OptOut.ID, OptOut.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(OptOut.ID, (payload, context) -> {
            refused = true;
            reset();
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> refused = false);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            refused = false;
            reset();
        });
    }

    public static void reset() {
        statuses = flags = burps = 0;
        holdUntil = 0;
    }

    /** True while a local finish still waits for the server; lapsed holds are dropped here. */
    private static boolean holding() {
        if (holdUntil != 0 && System.currentTimeMillis() > holdUntil) reset();
        return holdUntil != 0;
    }

    /**
     * Local player's item-use tick. On the last tick of an eat or drink the use is finished here,
     * through the same path the server's finish status takes; true skips vanilla's tick.
     */
    public static boolean tickItemUse(class_1799 stack) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null || !on() || player.method_6014() != 1) return false;
        class_1839 action = stack.method_7909().method_7853(stack);
        if (action != class_1839.field_8950 && action != class_1839.field_8946) return false;

        // Read before the finish, which may use up the stack.
        boolean food = stack.method_58694(class_9334.field_50075) != null;
        holding();
        statuses++;
        flags++;
        holdUntil = System.currentTimeMillis() + HOLD_MS;
        player.method_5711(FINISH_STATUS);
        // The server plays the burp to everyone, us included; it is played here at once instead.
        class_3414 burp = class_7923.field_41172.method_63535(BURP);
        if (food && burp != null) {
            burps++;
            mc.field_1687.method_8486(player.method_23317(), player.method_23318(), player.method_23321(),
                    burp, class_3419.field_15248, 0.5f, 0.9f + player.method_59922().method_43057() * 0.1f, false);
        }
        return true;
    }

    /** The server's finish status for a use already finished here. */
    public static boolean swallowsStopUsing(byte status) {
        if (status != FINISH_STATUS || !holding() || statuses == 0) return false;
        statuses--;
        return true;
    }

    /** The server's burp for a finish already played here. */
    public static boolean suppressesSound(class_3414 sound) {
        if (!holding() || burps == 0 || !BURP.equals(sound.comp_3319())) return false;
        burps--;
        return true;
    }

    /**
     * Drops the "no longer using" flag for our own player from a tracker update while a local
     * finish waits for it, so it cannot stop a use started since. The rest of the update still
     * applies; true only when nothing is left of it.
     */
    public static boolean filtersTracker(class_2739 packet) {
        if (!holding() || flags == 0 || !stripStopUsing(packet)) return false;
        flags--;
        return packet.comp_1128().isEmpty();
    }

    /**
     * Removes a living-flags entry with the using bit clear from an update about our own player.
     * Shared with the crossbow optimizer.
     */
    static boolean stripStopUsing(class_2739 packet) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || packet.comp_1127() != player.method_5628()) return false;
        int id = LivingEntityAccessor.aurora$livingFlags().method_12713();
        try {
            return packet.comp_1128().removeIf(e -> e.comp_1115() == id
                    && e.comp_1117() instanceof Byte b && (b & 1) == 0);
        } catch (UnsupportedOperationException e) {
            // An unmodifiable list (a packet that was never decoded) is left alone.
            return false;
        }
    }

    /** Keeps the movement slowdown of item use until the server has finished the use too. */
    public static boolean holdsUseSlowdown() {
        return on() && holding() && statuses > 0;
    }

    /** The server's copy of the stack we just finished must not replay the equip animation. */
    public static boolean skipsSwapAnimation(class_1799 from, class_1799 to) {
        return on() && holding() && from.method_7909() == to.method_7909();
    }

    /** S2C empty payload: the server asks for this optimizer off. */
    public record OptOut() implements class_8710 {
        public static final class_8710.class_9154<OptOut> ID =
                new class_8710.class_9154<>(MarlowProtocol.chan("consumables_opt_out"));
        public static final class_9139<class_2540, OptOut> CODEC =
                class_9139.method_56438((v, buf) -> {}, buf -> new OptOut());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}

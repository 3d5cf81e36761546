/*
 * Drives the optimizers module inside a started example host: the server handshake (version
 * announcement, challenge echo, opt-outs), an anchor detonation whose unconfirmed breaks are
 * rolled back, locally placed crystals, locally finished eating, and crossbow corrections. One
 * host, client and enabled module are shared by every test. Before each test the client leaves and
 * rejoins a world and runs a tick. The game is moved through host commands ("join", "leave", "tick
 * N") and through the stubbed networking, whose SENT list records outgoing payloads in order.
 * Features are switched by setting name, and the tests that switch a boolean setting on switch it
 * back off at their end.
 */
package dev.weldera.aurora.optimize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.module.modules.OptimizersModule;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.stubs.host.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1511;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2653;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3965;
import net.minecraft.class_4969;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

/** The server protocol, the client explosion with its ledger, client crystals, consumables and crossbows. */
class OptimizersTest {
    // The client's background threads may still write here when the test ends: left in place.
    @TempDir(cleanup = CleanupMode.NEVER) static Path dir;
    /**
     * Started once for the class; every test reuses this host, its client and the world the last
     * join made.
     */
    static ExampleHost host;
    static class_310 mc;
    static OptimizersModule opt;

    @BeforeAll
    static void start() throws Exception {
        host = ExampleHost.start(dir);
        mc = host.client();
        opt = OptimizersModule.get();
        // Enabled once here; single features are then switched through the module's boolean
        // settings.
        opt.setEnabled(true);
    }

    @BeforeEach
    void inWorld() {
        // Leaving and joining again gives each test a new connection, and the first test shows
        // that leaving clears a server opt-out.
        host.act("leave");
        host.act("join");
        host.act("tick");
    }

    /**
     * Looks the setting up by its exact display name; orElseThrow fails the test if no setting has
     * that name, and the cast fails if it is not a boolean setting.
     */
    private static void set(String name, boolean on) {
        ((BooleanSetting) opt.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow()).setValue(on);
    }

    private static String serverState() {
        // The label of the "Server" action setting serves as the module's status readout, e.g.
        // "Allowed here" or "Crystals off: this server asked".
        return ((ActionSetting) opt.getSettings().stream().filter(s -> s.getName().equals("Server")).findFirst().orElseThrow()).getLabel();
    }

    @Test
    void serverOptOutAndChallenges() {
        // Each payload type must be registered in its own phase and direction, or lookup returns
        // null and the handshake below could not run.
        assertNotNull(PayloadTypeRegistry.configurationS2C().get(MarlowProtocol.OptOut.ID));
        assertNotNull(PayloadTypeRegistry.playS2C().get(MarlowProtocol.Challenge.ID));
        assertNotNull(PayloadTypeRegistry.playC2S().get(MarlowProtocol.ChallengeResponse.ID));
        // On a server the client announces its version on joining.
        host.act("leave");
        // Cleared after leaving so that SENT holds only this connection's traffic: index 0 the
        // version, 1 the challenge reply, 2 and 3 the two opt-out acknowledgements.
        ClientPlayNetworking.SENT.clear();
        set(mc, "serverEntry", new class_642("Arena", "arena.example:25565", class_642.class_8678.field_45611));
        host.act("join");
        // Joining with a server entry set sends exactly one payload, the version announcement.
        assertEquals(List.of(new MarlowProtocol.Version(1, 1, 0, false)), ClientPlayNetworking.SENT);

        // The challenge value comes back unchanged: Challenge(42) in, ChallengeResponse(42) out,
        // as the second payload sent.
        ClientPlayNetworking.receive(MarlowProtocol.Challenge.ID, new MarlowProtocol.Challenge(42), mc);
        assertEquals(new MarlowProtocol.ChallengeResponse(42), ClientPlayNetworking.SENT.get(1));
        assertEquals("Allowed here", serverState());
        ClientPlayNetworking.receive(MarlowProtocol.OptOut.ID, new MarlowProtocol.OptOut(), mc);
        // The chat notice shows up on the next tick, not at the moment the opt-out is received.
        assertTrue(host.act("tick").contains("chat: Crystal optimizer disabled: this server asked for it off."));
        assertEquals(new MarlowProtocol.OptOutAck(), ClientPlayNetworking.SENT.get(2));
        assertTrue(MarlowProtocol.optedOut());
        assertEquals("Crystals off: this server asked", serverState());
        // Announced once a connection, acknowledged every time.
        ClientPlayNetworking.receive(MarlowProtocol.OptOut.ID, new MarlowProtocol.OptOut(), mc);
        assertFalse(host.act("tick").contains("chat:"));
        // The repeated opt-out adds no chat line but is still acknowledged, so SENT grows from 3
        // to 4.
        assertEquals(4, ClientPlayNetworking.SENT.size());

        // Leaving clears it; the same server starts opted out, another does not.
        host.act("leave");
        assertFalse(MarlowProtocol.optedOut());
        set(mc, "serverEntry", new class_642("Arena", "arena.example:25565", class_642.class_8678.field_45611));
        host.act("join");
        // Rejoining the same address starts opted out, so the opt-out outlives the connection for
        // that server, while the different address joined below starts without it.
        assertTrue(MarlowProtocol.optedOut());
        host.act("leave");
        set(mc, "serverEntry", new class_642("Other", "other.example", class_642.class_8678.field_45611));
        host.act("join");
        assertFalse(MarlowProtocol.optedOut());
    }

    @Test
    void anchorBlastBreaksGlowstoneInReachUntilTheServerSaysOtherwise() {
        class_638 w = mc.field_1687;
        class_2680 air = class_2246.field_10124.method_9564(), glow = class_2246.field_10171.method_9564();
        class_2680 obsidian = class_2246.field_10540.method_9564();
        // Distances from the anchor at (0, 64, 0): near is 2 blocks off along z, far 10 along x,
        // walled 3 along z, beside 1 along x.
        class_2338 anchor = new class_2338(0, 64, 0), near = new class_2338(0, 64, -2);
        class_2338 far = new class_2338(10, 64, 0), walled = new class_2338(0, 64, 3), beside = new class_2338(-1, 64, 0);
        w.method_8501(near, glow);
        w.method_8501(far, glow);
        w.method_8501(walled, glow);
        w.method_8501(beside, obsidian);
        // A 13 by 13 obsidian wall in the plane z = 1 stands between the anchor and the walled
        // block at z = 3, but not between the anchor and the near block at z = -2.
        for (int x = -6; x <= 6; x++) for (int y = 58; y <= 70; y++) w.method_8501(new class_2338(x, y, 1), obsidian);
        class_2680 charged = class_2246.field_23152.method_9564().method_11657(class_4969.field_23153, 1);
        w.method_8501(anchor, charged);

        // Runs the client-side detonation straight away, without the server; the blocks it clears
        // go into a ledger that waits for confirmation.
        AnchorOptimizer.onDetonate(w, anchor, charged);
        // Power 5 breaks glowstone a few blocks off, not ten; a wall of obsidian shields it; nothing else breaks.
        assertEquals(air, w.method_8320(anchor));
        assertEquals(air, w.method_8320(near));
        assertEquals(glow, w.method_8320(far));
        assertEquals(glow, w.method_8320(walled));
        assertEquals(obsidian, w.method_8320(beside));
        assertEquals(obsidian, w.method_8320(new class_2338(0, 64, 1)));

        // The server's block update confirms the glowstone; the anchor, never confirmed, is put back after 40 ticks.
        AnchorOptimizer.onServerBlockUpdate(near, air);
        host.act("tick 39");
        // After 39 ticks the anchor is still air; the 40th tick puts the exact charged state back,
        // while the confirmed near block stays air.
        assertEquals(air, w.method_8320(anchor));
        host.act("tick");
        assertEquals(charged, w.method_8320(anchor));
        assertEquals(air, w.method_8320(near));

        // Unconfirmed, the broken glowstone comes back too.
        w.method_8501(near, glow);
        // Nothing is confirmed this time, so after 40 ticks both the anchor and the broken
        // glowstone are restored.
        AnchorOptimizer.onDetonate(w, anchor, charged);
        assertEquals(air, w.method_8320(near));
        host.act("tick 40");
        assertEquals(glow, w.method_8320(near));
        assertEquals(charged, w.method_8320(anchor));
    }

    @Test
    void aWorldChangeDropsTheOldWorldsArrowsAndLeavesTheNewWorldsEntities() {
        class_1665 arrow = new class_1665(class_1299.field_6122, mc.field_1687);
        // Registers the arrow as a predicted one in the world the join below replaces.
        ProjectileOptimizer.add(mc.field_1687, arrow);
        host.act("join");
        // An entity of the new world that happens to hold the predicted arrow's id stays.
        class_1665 other = new class_1665(class_1299.field_6122, mc.field_1687);
        // The new world's arrow is given the same entity id as the predicted arrow, so removing by
        // id alone would hit it.
        other.method_5838(arrow.method_5628());
        mc.field_1687.method_53875(other);
        host.act("tick");
        // After a tick, looking up that id still returns the new world's arrow: the old prediction
        // was dropped without removing it.
        assertSame(other, mc.field_1687.method_8469(arrow.method_5628()));
    }

    @Test
    void clientCrystalStandsInUntilTheServersArrives() {
        set("Client side crystals", true);
        class_638 w = mc.field_1687;
        class_746 p = mc.field_1724;
        p.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8301));
        class_2338 base = new class_2338(0, 63, 2), other = new class_2338(3, 63, 2);
        w.method_8501(base, class_2246.field_10540.method_9564());
        w.method_8501(other, class_2246.field_9987.method_9564());

        // A use on the top face of the base block, hit at (0.5, 64, 2.5), makes the client place
        // its own crystal there.
        UseBlockCallback.EVENT.invoker().interact(p, w, class_1268.field_5808, new class_3965(new class_243(0.5, 64, 2.5), class_2350.field_11036, base, false));
        // The local crystal is searched for in the one-block box above the base; get(0) throws if
        // none was placed.
        class_1511 local = w.method_18023(net.minecraft.class_1299.field_6110, new net.minecraft.class_238(base.method_10084()), e -> true).get(0);
        assertTrue(CrystalPrediction.isLocal(local));
        // The server's crystal on that spot takes over; ours goes.
        class_1511 real = new class_1511(w, 0.5, 64, 2.5);
        w.method_53875(real);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(real, w);
        assertTrue(local.method_31481());
        assertFalse(CrystalPrediction.isLocal(real));

        // One the server never sends vanishes after 12 ticks.
        host.act("tick");
        UseBlockCallback.EVENT.invoker().interact(p, w, class_1268.field_5808, new class_3965(new class_243(3.5, 64, 2.5), class_2350.field_11036, other, false));
        class_1511 lone = w.method_18023(net.minecraft.class_1299.field_6110, new net.minecraft.class_238(other.method_10084()), e -> true).get(0);
        // After 11 ticks the unmatched local crystal is still there; the 12th tick removes it.
        host.act("tick 11");
        assertFalse(lone.method_31481());
        host.act("tick");
        assertTrue(lone.method_31481());
        set("Client side crystals", false);
    }

    @Test
    void consumablesFinishLocallyAndCrossbowsHoldServerCorrections() {
        set("Consumable optimizer", true);
        set("Crossbow optimizer", true);
        class_746 p = mc.field_1724;
        class_1799 apples = new class_1799(class_1802.field_8575, 3);
        p.method_5673(class_1304.field_6173, apples);
        // Only the last tick of eating is finished here.
        use(p, 2);
        // With two ticks of use left, the item is not finished here and the game's own use ticking
        // goes on.
        assertFalse(ConsumableOptimizer.tickItemUse(apples));
        use(p, 1);
        // With one tick left the eating is finished locally: 3 items become 2, the player stops
        // using, the use slowdown is held and the swap animation between two stacks of the same
        // item is skipped.
        assertTrue(ConsumableOptimizer.tickItemUse(apples));
        assertEquals(2, apples.method_7947());
        assertFalse(p.method_6115());
        assertTrue(ConsumableOptimizer.holdsUseSlowdown());
        assertTrue(ConsumableOptimizer.skipsSwapAnimation(apples, new class_1799(class_1802.field_8575)));
        // The server's own finish comes once and is swallowed once.
        assertTrue(ConsumableOptimizer.swallowsStopUsing((byte) 9));
        assertFalse(ConsumableOptimizer.swallowsStopUsing((byte) 9));
        // A server that asks for it off gets vanilla eating.
        ClientPlayNetworking.receive(ConsumableOptimizer.OptOut.ID, new ConsumableOptimizer.OptOut(), mc);
        use(p, 1);
        // After the consumable opt-out, even the last tick of use is left to the game and the
        // status readout names the opt-out.
        assertFalse(ConsumableOptimizer.tickItemUse(apples));
        assertEquals("Consumables off: this server asked", serverState());

        // Crossbow: arrows anywhere in the inventory count; creative never runs out.
        class_1799 crossbow = new class_1799(class_1802.field_8399);
        p.method_5673(class_1304.field_6173, crossbow);
        p.method_31548().method_67533().set(1, new class_1799(class_1802.field_8107, 64));
        p.method_31548().method_67533().set(5, new class_1799(class_1802.field_8107, 16));
        // Arrows are counted across the whole main inventory: 64 in slot 1 plus 16 in slot 5 gives
        // 80.
        assertEquals(80, CrossbowOptimizer.arrowCount());
        // A locally played charge sound swallows the server's copy once, and holds back for 20 ticks
        // the server's view of a crossbow charged otherwise than ours.
        class_3414 loaded = new class_3414(class_2960.method_60656("item.crossbow.loading_end"));
        // Records that the charge sound was played locally; this starts the 20-tick hold on slot
        // updates and arms a single sound suppression.
        CrossbowOptimizer.played(loaded);
        class_1799 serverCopy = new class_1799(class_1802.field_8399);
        serverCopy.method_57379(class_9334.field_49649, class_9278.method_57441(List.of(new class_1799(class_1802.field_8107))));
        // A server copy that is charged, while the local crossbow is not, is held back; a copy
        // matching the local one passes.
        assertTrue(CrossbowOptimizer.filtersSlotUpdate(new class_2653(36, serverCopy)));
        assertFalse(CrossbowOptimizer.filtersSlotUpdate(new class_2653(36, new class_1799(class_1802.field_8399))));
        assertTrue(CrossbowOptimizer.suppressesSound(loaded));
        // The server's charge sound is swallowed once; the next one plays.
        assertFalse(CrossbowOptimizer.suppressesSound(loaded));
        host.act("tick 21");
        // After 21 ticks the 20-tick hold has lapsed and the same charged copy is no longer
        // filtered.
        assertFalse(CrossbowOptimizer.filtersSlotUpdate(new class_2653(36, serverCopy)));
        set("Consumable optimizer", false);
        set("Crossbow optimizer", false);
    }

    /** State the game keeps in a field (the server entry, the item in use), set as the game would. */
    private static void set(Object target, String field, Object value) {
        // Walks from the target's runtime class up to Object, so fields declared in a superclass
        // are found; a field of that name in a subclass hides one higher up and is the one set.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                var f = c.getDeclaredField(field);
                // setAccessible lets private game fields be written as the game itself would set
                // them.
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only after every class up to Object lacked the field, e.g. a misspelt name.
        throw new AssertionError("No field " + field);
    }

    /** The player uses what the main hand holds, with ticks of use left. */
    private static void use(class_746 p, int ticksLeft) {
        set(p, "activeHand", class_1268.field_5808);
        set(p, "field_6277", p.method_6047());
        set(p, "field_6222", ticksLeft);
    }
}

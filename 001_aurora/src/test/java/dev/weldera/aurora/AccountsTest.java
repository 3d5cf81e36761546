package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.weldera.aurora.auth.Accounts;
import dev.weldera.aurora.auth.BrowserAuth;
import dev.weldera.aurora.auth.MsAuth;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.gui.AccountsScreen;
import dev.weldera.aurora.social.Social;

import com.mojang.authlib.minecraft.UserApiService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_7853;

/**
 * The Accounts screen in the example host, against the sign-in stand-in under the real
 * host names: each browser sign-in is a new account (Player1, Player2, ...). The screen sits at
 * 24,24 (379x192) in the 427x240 GUI: Add at the bottom left, account rows from y 68, 38 apart, each
 * with "remove" at its right end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountsTest {
    static final String ADD = "click 100 189";
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        OutsideHosts.start(AccountsTest.class);
        mc = GameHost.mc();
        GameHost.fresh();
        mc.method_1507(new AccountsScreen(null));
        GameHost.act("tick");
    }

    @AfterAll
    static void stop() {
        OutsideHosts.stop();
    }

    @Test
    @Order(1)
    void addSwitchBackAndRemoveAccounts() throws Exception {
        // The baked client id counts as set up, so Add takes the browser path.
        assertTrue(BrowserAuth.configured());
        GameHost.act(ADD);
        ticksUntil(() -> "Playing as Player1".equals(Accounts.status()));
        Accounts.Saved one = Accounts.all().get(0);
        assertLive(one);
        // Cosmetics (and social with them) start over under the new account.
        ticksUntil(() -> one.uuid().equals(CosmeticsSync.ownUuid()));
        assertEquals(one.uuid(), Social.selfUuid());

        GameHost.act(ADD);
        ticksUntil(() -> "Playing as Player2".equals(Accounts.status()));
        Accounts.Saved two = Accounts.all().get(1);
        assertLive(two);
        ticksUntil(() -> two.uuid().equals(CosmeticsSync.ownUuid()));
        assertTrue(GameHost.act("screen").contains("text: playing as"));

        // Back to Player1: the saved session is still good, so no sign-in is made.
        GameHost.act(row(0));
        ticksUntil(() -> "Playing as Player1".equals(Accounts.status()));
        assertLive(one);
        ticksUntil(() -> one.uuid().equals(CosmeticsSync.ownUuid()));

        GameHost.act(remove(1));
        assertEquals(List.of(one), Accounts.all());
        // The store, owner-only (plain JSON off Windows and macOS), is what the next start reads.
        Path store = GameHost.run().resolve("config/aurora_accounts.json");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(store)));
        assertTrue(Files.readString(store).contains("\"name\": \"Player1\""));
        Accounts.load();
        assertEquals(List.of(one), Accounts.all());
    }

    @Test
    @Order(2)
    void anExpiredSessionIsRefreshedAndARefusedOneKeepsThePlayer() throws Exception {
        Accounts.Saved one = Accounts.all().get(0);
        Accounts.put(new Accounts.Saved(one.uuid(), one.name(), one.refreshToken(), "stale", one.xuid(), System.currentTimeMillis()));
        // A frame lists the entry as put (a click acts on the rows the last frame drew).
        GameHost.act("tick", row(0));
        ticksUntil(() -> "Playing as Player1".equals(Accounts.status()));
        Accounts.Saved refreshed = Accounts.all().get(0);
        assertNotEquals("stale", refreshed.sessionToken());
        assertTrue(refreshed.sessionUsable());
        assertLive(refreshed);

        // An unknown refresh token is refused: the message is shown and the session stays.
        Accounts.put(new Accounts.Saved(one.uuid(), one.name(), "forgotten"));
        GameHost.act("tick", row(0));
        ticksUntil(() -> Accounts.status().startsWith("The refresh token is unknown"));
        assertEquals(refreshed.sessionToken(), mc.method_1548().method_1674());
    }

    @Test
    @Order(3)
    void theDeviceCodeSignInIsApprovedOrDeclinedInTheBrowser() throws Exception {
        // The screen reaches this path only with no client id; it runs here as the screen would run it.
        MsAuth.DeviceCode declined = MsAuth.begin();
        class_156.method_668().method_670(declined.signInUrl() + "&deny=1");
        AtomicReference<Exception> refusal = new AtomicReference<>();
        ticksUntil(() -> {
            try {
                return MsAuth.tryComplete(declined).isPresent();
            } catch (Exception e) {
                refusal.set(e);
                return true;
            }
        });
        assertEquals("Sign-in was declined.", refusal.get().getMessage());

        MsAuth.DeviceCode code = MsAuth.begin();
        assertEquals(8, code.userCode().length());
        class_156.method_668().method_670(code.signInUrl());
        AtomicReference<Optional<MsAuth.Account>> done = new AtomicReference<>(Optional.empty());
        ticksUntil(() -> {
            try {
                done.set(MsAuth.tryComplete(code));
            } catch (Exception e) {
                fail(e);
            }
            return done.get().isPresent();
        });
        assertEquals("Player3", done.get().get().name());
    }

    /** The session, the user API service and the chat-signing keys all belong to this account. */
    static void assertLive(Accounts.Saved saved) throws Exception {
        class_320 session = mc.method_1548();
        assertEquals(List.of(saved.name(), saved.uuid(), saved.sessionToken(), Optional.of(saved.xuid())),
                List.of(session.method_1676(), session.method_44717(), session.method_1674(), session.xuid()));
        assertEquals(saved.sessionToken(), ((UserApiService) field("field_26902")).accessToken());
        assertEquals(session, ((class_7853) field("field_39068")).session());
    }

    static Object field(String name) throws Exception {
        var f = class_310.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mc);
    }

    static String row(int i) {
        return "click 100 " + (75 + 38 * i);
    }

    static String remove(int i) {
        return "click 357 " + (85 + 38 * i);
    }

    /** Game ticks (queued work, cosmetics and social upkeep) for up to 10 s until done. */
    static void ticksUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            GameHost.act("tick");
            if (done.getAsBoolean()) return;
        }
        fail("Timed out; status: " + Accounts.status());
    }
}

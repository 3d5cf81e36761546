package dev.weldera.aurora.social;

import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.await;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.backend;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.get;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.json;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.post;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.send;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.signIn;
import static dev.weldera.aurora.cosmetics.CosmeticsSyncTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.gui.PlayerProfileScreen;
import dev.weldera.aurora.gui.SocialToast;
import dev.weldera.stubs.servers.LocalServers;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Friends, messages and profiles through Social (and CosmeticsSync for the profile's stats) against the local
 * cosmetics backend. Alex is the player under test; Blake and Carol speak plain HTTP. In order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialTest {
    @TempDir static Path dir;
    static LocalServers servers;
    static final class_310 MC = class_310.method_1551();
    static final UUID ALEX = uuid("Alex"), BLAKE = uuid("Blake"), CAROL = uuid("Carol");
    static String blake, carol;

    @BeforeAll
    static void start() throws Exception {
        servers = backend(dir);
        blake = token("Blake");
        carol = token("Carol");
        signIn("Alex");
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @Test
    @Order(1)
    void friendRequestAcceptDeclineRemove() throws Exception {
        // Alex asks Blake by name, in any case; Blake sees it coming and accepts.
        act(done -> Social.request("blake", done));
        assertEquals("outgoing", friend(BLAKE).state());
        assertEquals("incoming", state(blake, ALEX));
        post("/cosmetics/social/friend/accept", json("token", blake, "target", ALEX.toString()));
        beat(blake, "");
        poll(() -> friend(BLAKE) != null && friend(BLAKE).accepted() && friend(BLAKE).online());

        // Carol asks Alex by uuid; Alex declines, then accepts her second request, then unfriends her.
        post("/cosmetics/social/friend/request", json("token", carol, "target", ALEX.toString()));
        poll(() -> friend(CAROL) != null && friend(CAROL).incoming());
        act(done -> Social.remove(CAROL.toString(), done));
        assertNull(friend(CAROL));
        assertEquals(0, get("/cosmetics/social/friends", carol).getAsJsonArray("friends").size());
        post("/cosmetics/social/friend/request", json("token", carol, "target", "Alex"));
        poll(() -> friend(CAROL) != null);
        act(done -> Social.accept(CAROL.toString(), done));
        assertTrue(friend(CAROL).accepted());
        assertEquals("friends", state(carol, ALEX));
        act(done -> Social.remove(CAROL.toString(), done));
        assertNull(friend(CAROL));

        // Nobody by that name: the service's reason shows.
        act(done -> Social.request("Nobody", done));
        assertEquals("No Aurora player called Nobody", Social.error());
    }

    @Test
    @Order(2)
    void messagesArriveWithTypingReadMuteAndBell() throws Exception {
        // The live stream starts with the ticks; Blake's first message lands in Alex's
        // conversation and as a toast (no conversation is on screen).
        Social.tick(false);
        say(blake, ALEX, "hi Alex");
        await(() -> bodies(Social.conversation(BLAKE)).contains("hi Alex"));
        assertEquals(List.of("Blake", "hi Alex"), toasts());
        assertEquals(1, played(class_3417.field_14627));

        // Alex answers; the history (both ways, real ids) replaces the echo, and Blake has it.
        AtomicReference<String> problem = new AtomicReference<>("pending");
        Social.send(BLAKE, "  hey Blake ", problem::set);
        await(() -> problem.get() == null && Social.conversation(BLAKE).size() == 2
                && Social.conversation(BLAKE).get(1).id() != Long.MAX_VALUE);
        assertEquals(List.of("hi Alex", "hey Blake"), bodies(Social.conversation(BLAKE)));
        assertEquals(ALEX, Social.conversation(BLAKE).get(1).from());
        JsonObject got = get("/cosmetics/social/messages?since=0", blake).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("hey Blake", got.get("body").getAsString());
        assertEquals("Alex", got.get("name").getAsString());

        // Typing both ways.
        post("/cosmetics/social/typing", json("token", blake, "peer", ALEX.toString()));
        poll(() -> Social.isTyping(BLAKE));
        Social.typing(BLAKE);
        await(() -> entry(blake, ALEX).get("typing").getAsBoolean());

        // Unread (the first message too) until the conversation is opened, which marks it read.
        say(blake, ALEX, "one");
        say(blake, ALEX, "two");
        poll(() -> Social.unread() == 3 && friend(BLAKE).unread() == 3);
        Social.open(BLAKE);
        poll(() -> Social.unread() == 0 && friend(BLAKE).unread() == 0);

        // Muted, or with the bell off: the message arrives but no toast.
        Social.setMuted(BLAKE, true);
        say(blake, ALEX, "muted");
        assertEquals(List.of(), toasts());
        Social.setMuted(BLAKE, false);
        SocialToast.setEnabled(false);
        say(blake, ALEX, "bell off");
        assertEquals(List.of(), toasts());
        SocialToast.setEnabled(true);
        say(blake, ALEX, "bell on");
        assertEquals(List.of("Blake", "bell on"), toasts());
        assertTrue(bodies(Social.conversation(BLAKE)).containsAll(List.of("muted", "bell off", "bell on")));

        // A message to someone who is not a friend is refused and the draft comes back.
        problem.set("pending");
        Social.send(CAROL, "psst", problem::set);
        await(() -> !"pending".equals(problem.get()));
        assertEquals("You can only message friends", problem.get());
    }

    @Test
    @Order(3)
    void conversationDeletedOnBothSidesAndFriendServerShown() throws Exception {
        Social.clearConversation(BLAKE);
        assertEquals(List.of(), Social.conversation(BLAKE));
        await(() -> get("/cosmetics/social/history?peer=" + ALEX, blake).getAsJsonArray("messages").isEmpty());
        Social.open(BLAKE);
        poll(() -> !friend(BLAKE).talked());
        assertEquals(List.of(), Social.conversation(BLAKE));
        assertTrue(friend(BLAKE).accepted());

        // Join: the friend's server comes with the list (SocialScreen offers Join on it).
        beat(blake, "mc.example.net");
        poll(() -> "mc.example.net".equals(friend(BLAKE).server()));
    }

    @Test
    @Order(4)
    void friendProfileShowsStatsCosmeticsAndMutualFriends() throws Exception {
        // Carol is friends with both.
        post("/cosmetics/social/friend/request", json("token", carol, "target", "Blake"));
        post("/cosmetics/social/friend/accept", json("token", blake, "target", "Carol"));
        post("/cosmetics/social/friend/request", json("token", carol, "target", "Alex"));
        poll(() -> friend(CAROL) != null);
        act(done -> Social.accept(CAROL.toString(), done));
        await(() -> List.of("Carol").equals(Social.mutual(BLAKE)));

        // Stats and cosmetics come for the players in Alex's world.
        JsonObject beat = json("token", blake, "server", "mc.example.net");
        beat.add("cosmetics", json("wings", "bat.gold"));
        post("/cosmetics/presence", beat);
        class_638 world = new class_638();
        MC.field_1724 = new class_746(world, new GameProfile(ALEX, "Alex"));
        world.method_53875(MC.field_1724);
        world.method_53875(new class_742(world, new GameProfile(BLAKE, "Blake")));
        MC.field_1687 = world;
        CosmeticsSync.tick();
        await(() -> Cosmetics.friendsOf(BLAKE) == 2);
        assertTrue(Cosmetics.firstSeenOf(BLAKE) > 0);
        assertEquals("bat.gold", Cosmetics.wingsFor(BLAKE));
        assertTrue(Cosmetics.isAuroraUser(BLAKE, false));
        // ...and for this account and for a friend outside the world whose profile is open.
        beat(carol, "");
        MC.method_1507(new PlayerProfileScreen(null, CAROL, "Carol"));
        await(() -> {
            CosmeticsSync.tick();
            return Cosmetics.friendsOf(CAROL) == 2 && Cosmetics.friendsOf(ALEX) == 2;
        });
        assertTrue(Cosmetics.firstSeenOf(ALEX) > 0);
        MC.method_1507(null);

        // The Message button opens their conversation.
        say(blake, ALEX, "see my profile?");
        Social.open(BLAKE);
        await(() -> bodies(Social.conversation(BLAKE)).contains("see my profile?"));

        // Opening one conversation leaves another friend's earlier, not yet fetched message to come.
        Social.clear();
        await(() -> !streaming());
        post("/cosmetics/social/message", json("token", carol, "target", ALEX.toString(), "body", "from Carol"));
        post("/cosmetics/social/message", json("token", blake, "target", ALEX.toString(), "body", "from Blake"));
        Social.open(BLAKE);
        await(() -> bodies(Social.conversation(BLAKE)).contains("from Blake"));
        poll(() -> bodies(Social.conversation(CAROL)).contains("from Carol"));
    }

    @Test
    @Order(5)
    void refusedStreamStopsUntilSignedInAgain() throws Exception {
        // Another backend, which does not know Alex's token: the stream's next request is refused.
        LocalServers other = LocalServers.start("--certs", dir.resolve("certs2").toString(), "--https-port", "0",
                "--http-port", "0", "--default", "cosmetics.example");
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(log, true));
        try {
            String first = CosmeticsSync.baseUrl();
            CosmeticsSync.configure("http://127.0.0.1:" + other.httpPort());
            // The stream held open on the first backend answers this, then asks the other one.
            send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(first + "/cosmetics/social/message"))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                            json("token", blake, "target", ALEX.toString(), "body", "last one").toString())));
            await(() -> bodies(Social.conversation(BLAKE)).contains("last one"));
            for (int i = 0; i < 20; i++) {
                Social.tick(false);
                Thread.sleep(50);
            }
            assertEquals(1, log.toString().lines().filter(l -> l.contains("/social/stream") && l.endsWith("401")).count());
            assertFalse(streaming());
            // Signed in again, the next tick starts it once more.
            signIn("Alex");
            Social.tick(false);
            Thread.sleep(300);
            assertTrue(streaming());
        } finally {
            System.setOut(out);
            other.stop();
        }
    }

    // ── helpers ──

    static boolean streaming() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Aurora-Social-Stream"));
    }

    static String token(String name) throws Exception {
        return post("/cosmetics/auth", json("uuid", uuid(name).toString(), "name", name)).get("token").getAsString();
    }

    static void beat(String token, String server) throws Exception {
        post("/cosmetics/presence", json("token", token, "server", server));
    }

    /** Runs a friend action and waits for its callback. */
    static void act(java.util.function.Consumer<Runnable> action) {
        AtomicBoolean done = new AtomicBoolean();
        action.accept(() -> done.set(true));
        await(done::get);
    }

    /** Waits while the screen-open poll (every 2 s) refreshes the list. */
    static void poll(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Social.tick(true);
            try {
                await(() -> true);
                if (done.getAsBoolean()) return;
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out");
    }

    static Social.Friend friend(UUID who) {
        return Social.friends().stream().filter(f -> f.uuid().equals(who)).findFirst().orElse(null);
    }

    static JsonObject entry(String token, UUID who) {
        for (JsonElement e : get("/cosmetics/social/friends", token).getAsJsonArray("friends")) {
            if (e.getAsJsonObject().get("uuid").getAsString().equals(who.toString())) return e.getAsJsonObject();
        }
        return null;
    }

    static String state(String token, UUID who) {
        return entry(token, who).get("state").getAsString();
    }

    /** Sends a message and waits until Alex's client has it, and its toast, if any, is queued. */
    static void say(String token, UUID to, String body) throws Exception {
        SocialToast.clear();
        post("/cosmetics/social/message", json("token", token, "target", to.toString(), "body", body));
        await(() -> bodies(Social.conversation(BLAKE)).contains(body));
        // Social's ingest queues the toast before it lets go of the class lock; a toast fades in, so
        // it is given time to show.
        synchronized (Social.class) {
        }
        MC.runTasks();
        Thread.sleep(100);
    }

    static List<String> bodies(List<Social.Msg> conversation) {
        return conversation.stream().map(Social.Msg::body).toList();
    }

    /** The text of the toasts on screen. */
    static List<String> toasts() {
        class_332 ctx = new class_332(427, 240);
        SocialToast.render(ctx);
        return List.copyOf(ctx.drawnStrings);
    }

    /** How often the sound was played, as the stand-in sound manager keeps it. */
    @SuppressWarnings("unchecked")
    static long played(class_3414 sound) throws ReflectiveOperationException {
        var record = class_310.SoundManager.class.getDeclaredField("played");
        record.setAccessible(true);
        return ((List<class_1113>) record.get(MC.method_1483())).stream().filter(s -> s.method_4775().equals(sound.comp_3319())).count();
    }
}

package dev.weldera.aurora.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.weldera.aurora.loader.LaunchedPayload;
import dev.weldera.aurora.mixins.SessionAccessor;
import dev.weldera.aurora.util.CrashReports;
import dev.weldera.aurora.util.Updater;
import dev.weldera.stubs.servers.LocalServers;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Cosmetics, admin and the update check through CosmeticsSync against the local cosmetics backend. Alex is the
 * player under test (the real class); Blake, the other player, speaks plain HTTP to the backend,
 * except where Blake's own client has to obey a command. The steps share the backend, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CosmeticsSyncTest {
    @TempDir static Path dir;
    static LocalServers servers;
    static Path ownJar, servedJar;
    static final class_310 MC = class_310.method_1551();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final UUID ALEX = uuid("Alex"), BLAKE = uuid("Blake");
    static String blakeToken;

    @BeforeAll
    static void start() throws Exception {
        ownJar = Files.write(dir.resolve("aurora.jar"), "build 0".getBytes());
        servedJar = Files.write(dir.resolve("served.jar"), "build 0".getBytes());
        FabricLoader.getInstance().addMod(new ModContainer("aurora", "Aurora", List.of(ownJar)));
        servers = backend(dir, "--jar", servedJar.toString(), "--admin-password", "hunter2");
        signIn("Alex");
    }

    @AfterAll
    static void stop() {
        servers.stop();
    }

    @Test
    @Order(1)
    void playersSeeEachOthersCosmeticsAndCapesShareByLink() throws Exception {
        // Alex shares a cape from the folder; the link is recorded, so the cape reads as shared.
        Files.createDirectories(CapeManager.capeDir());
        Files.write(CapeManager.capeDir().resolve("alexcape.png"), png());
        Cosmetics.setOwnCape("alexcape");
        Cosmetics.setOwnWings("bat.gold");
        Cosmetics.setOwnTrail("flame");
        Cosmetics.setOwnMaceEffect("shock");
        AtomicReference<String> link = new AtomicReference<>();
        CosmeticsSync.shareCape("alexcape", link::set);
        await(() -> link.get() != null);
        assertTrue(link.get().contains("/cosmetics/u/"), link.get());
        assertEquals(link.get(), Cosmetics.getOwnCapeUrl());
        // Importing the link: its shared name, then the download into the folder.
        assertEquals("alexcape", CosmeticsSync.sharedCapeName(link.get()));
        assertEquals("imported", CapeManager.download("imported", link.get()));

        // Blake (plain HTTP) wears wings and a cape of his own; both are in one world.
        blakeToken = post("/cosmetics/auth", json("uuid", BLAKE.toString(), "name", "Blake")).get("token").getAsString();
        String blakeCape = CosmeticsSync.baseUrl() + "/cosmetics/u/"
                + post("/cosmetics/capes", json("token", blakeToken, "name", "blake", "png", Base64.getEncoder().encodeToString(png(0xff2050a0))))
                        .get("id").getAsString() + ".png";
        JsonObject beat = json("token", blakeToken);
        beat.add("cosmetics", json("wings", "dragon.ember", "cape", blakeCape, "chatTag", "star"));
        post("/cosmetics/presence", beat);
        class_638 world = new class_638();
        MC.field_1724 = new class_746(world, new GameProfile(ALEX, "Alex"));
        world.method_53875(MC.field_1724);
        world.method_53875(new class_742(world, new GameProfile(BLAKE, "Blake")));
        MC.field_1687 = world;

        CosmeticsSync.tick();
        await(() -> "dragon.ember".equals(Cosmetics.wingsFor(BLAKE)) && CapeManager.has(blakeCape));
        assertEquals(blakeCape, Cosmetics.capeFor(BLAKE, false));
        assertEquals("star", Cosmetics.chatTagFor(BLAKE, false));
        assertTrue(Cosmetics.isAuroraUser(BLAKE, false));
        // ...and Blake sees Alex's.
        await(() -> get("/cosmetics/players?uuids=" + ALEX, blakeToken).has(ALEX.toString()));
        JsonObject alex = get("/cosmetics/players?uuids=" + ALEX, blakeToken).getAsJsonObject(ALEX.toString());
        assertEquals("bat.gold", alex.get("wings").getAsString());
        assertEquals(link.get(), alex.get("cape").getAsString());
        assertEquals("shock", alex.get("maceEffect").getAsString());
    }

    @Test
    @Order(2)
    void adminUnlocksThenActs() throws Exception {
        // A wrong password is refused; the right one unlocks, and is remembered for this machine.
        CosmeticsSync.unlockAdmin("wrong");
        await(() -> "Wrong password".equals(CosmeticsSync.adminStatus));
        assertFalse(Cosmetics.isAdmin());
        CosmeticsSync.unlockAdmin("hunter2");
        await(Cosmetics::isAdmin);
        Cosmetics.setAdmin(false);
        CosmeticsSync.unlockAdmin("");
        await(Cosmetics::isAdmin);

        CosmeticsSync.fetchAdminPlayers();
        CosmeticsSync.fetchActivity(24, 24);
        CosmeticsSync.fetchDetail(ALEX.toString());
        await(() -> CosmeticsSync.adminPlayers().size() == 2 && CosmeticsSync.activity().length == 24
                && CosmeticsSync.detail() != null);
        assertTrue(CosmeticsSync.adminPlayers().stream().allMatch(CosmeticsSync.AdminPlayer::online));
        // Both players were active within the last hour or two: one count each.
        assertEquals(2, java.util.stream.IntStream.of(CosmeticsSync.activity()).sum());
        var detail = CosmeticsSync.detail();
        assertEquals("bat.gold", detail.worn().get("wings"));
        assertEquals("testing", detail.build());
        assertEquals("127.0.0.1", detail.logins().get(0).ip());
        assertEquals("Blake", detail.alts().get(0).name());

        // Lock a design; Blake no longer gets it until it is granted to him.
        Cosmetics.adminSet("wings", "dragon", 1);
        CosmeticsSync.pushManifest();
        await(() -> lockedForBlake().contains("\"dragon\""));
        CosmeticsSync.fetchGrants(BLAKE.toString(), null);
        await(() -> CosmeticsSync.grants() != null);
        assertEquals(List.of("wings:dragon"), CosmeticsSync.grants().lockable());
        CosmeticsSync.fetchGrants(BLAKE.toString(), List.of("wings:dragon"));
        await(() -> CosmeticsSync.grants().held().contains("wings:dragon"));
        assertFalse(lockedForBlake().contains("\"dragon\""));
        CosmeticsSync.fetchUsage();
        await(() -> CosmeticsSync.usage() != null);
        assertEquals(1, CosmeticsSync.usage().wearers("wings", "dragon"));
        assertEquals(1, CosmeticsSync.usage().grantees("wings", "dragon"));

        // A published design reaches the catalogue; a deleted one leaves it.
        JsonObject trail = json("id", "comet_x", "label", "Comet X", "style", "Comet", "origin", "FEET", "colour", "ff8800");
        AtomicReference<String> reply = new AtomicReference<>();
        CosmeticsSync.pushContent("trails", trail, reply::set);
        await(() -> "Published".equals(reply.get()) && Trails.design("comet_x") != null);
        assertTrue(Trails.remoteIds().contains("comet_x"));
        reply.set(null);
        CosmeticsSync.deleteContent("trails", "comet_x", reply::set);
        await(() -> "Deleted".equals(reply.get()) && Trails.design("comet_x") == null);
        CosmeticsSync.deleteContent("trails", "comet_x", reply::set);
        await(() -> reply.get().startsWith("No served design"));
        // A served edit of a built-in wing stands in for it; deleting the edit brings the built-in back.
        reply.set(null);
        CosmeticsSync.pushContent("wings", json("id", "angel", "label", "Angel X", "style", "Feathered"), reply::set);
        await(() -> "Published".equals(reply.get()) && "Angel X".equals(Wings.design("angel").label()));
        reply.set(null);
        CosmeticsSync.deleteContent("wings", "angel", reply::set);
        await(() -> "Deleted".equals(reply.get()) && Wings.design("angel") != null
                && "Angel".equals(Wings.design("angel").label()));

        // The crash prompt's report is sent and leaves the prompt; the admin reads it.
        Path reports = Files.createDirectories(dir.resolve("crash-reports"));
        Files.writeString(reports.resolve("crash-2030-01-01_00.00.00-client.txt"),
                "Description: Rendering overlay\n\njava.lang.IllegalStateException: boom\n\tat dev.weldera.aurora.Aurora.x(Aurora.java:1)\n");
        CrashReports.scan();
        assertNotNull(CrashReports.pending());
        CosmeticsSync.sendCrash(CrashReports.pending());
        CrashReports.dismiss();
        assertNull(CrashReports.pending());
        // The upload runs beside the admin calls, so the list is fetched until it shows.
        await(() -> {
            CosmeticsSync.fetchCrashes();
            return !CosmeticsSync.crashes().isEmpty();
        });
        var crash = CosmeticsSync.crashes().get(0);
        assertEquals("Rendering overlay", crash.summary());
        assertEquals("Alex", crash.name());
        CosmeticsSync.fetchCrashReport(crash.id());
        await(() -> CosmeticsSync.crashReport().contains("boom"));

        // Commands for Blake's client; admin calls run in order, so the push below follows them.
        CosmeticsSync.adminCommand(BLAKE.toString(), "refresh");
        CosmeticsSync.adminCommand(BLAKE.toString(), "quit");

        // Builds pushed to everyone show in the changelog, the running one named.
        CosmeticsSync.adminPromoteRelease(CosmeticsSync.suggestNextVersion(), "First");
        await(() -> CosmeticsSync.releases().size() == 1);
        assertEquals("1.0", CosmeticsSync.myVersion());
        Files.writeString(servedJar, "build 1");
        CosmeticsSync.adminPromoteRelease(CosmeticsSync.suggestNextVersion(), "Second\nwith notes");
        await(() -> CosmeticsSync.releases().size() == 2);
        var newest = CosmeticsSync.releases().get(0);
        assertEquals("1.1", newest.version());
        assertEquals("Second\nwith notes", newest.notes());
        assertTrue(newest.at() > 0);
        assertEquals("1.0", CosmeticsSync.myVersion());

        // Blake's own client gets the commands with its next beat, and obeys.
        signIn("Blake");
        CosmeticsSync.backgroundTick();
        await(() -> !MC.running);
        MC.running = true;
        signIn("Alex");
    }

    @Test
    @Order(3)
    void updateIsCheckedAndAnUnsignedOneRefused() throws Exception {
        Files.writeString(servedJar, "build 2");
        // Signed out, the release channel names build 1 while the jar served is build 2: refused.
        CosmeticsSync.reset();
        check();
        assertArrayEquals("build 0".getBytes(), Files.readAllBytes(ownJar));
        assertFalse(Files.exists(dir.resolve("aurora.jar.new")));
        assertEquals("", Updater.ready);
        // An unlocked admin machine is on the testing channel: build 2 checks out, but it comes with no
        // signature, so it is refused and the running jar stays.
        signIn("Alex");
        check();
        assertEquals("latest", Files.readString(Updater.channelFile()));
        assertArrayEquals("build 0".getBytes(), Files.readAllBytes(ownJar));
        assertFalse(Files.exists(dir.resolve("aurora.jar.new")));
        assertEquals("", Updater.ready);
    }

    @Test
    @Order(4)
    void underTheLauncherAnUpdateIsLeftToItsStaging() throws Exception {
        // The launcher runs its cached build 2; build 3 is served with a sig that isn't Aurora's.
        Path payloads = Files.createDirectories(dir.resolve("payload"));
        Path cached = Files.writeString(payloads.resolve("payload.jar"), "build 2");
        Files.writeString(payloads.resolve("payload.jar.sig"), "old");
        FabricLoader.getInstance().addMod(new ModContainer("aurora", "Aurora", List.of(cached)));
        FabricLoader.getInstance().addMod(new ModContainer("auroraloader", "Aurora Loader", List.of(payloads)));
        LaunchedPayload.run("build 2".getBytes(), "old", payloads);
        Files.writeString(servedJar, "build 3");
        Files.writeString(dir.resolve("served.jar.sig"), Base64.getEncoder().encodeToString(new byte[64]));
        Updater.ready = "";
        check();
        // The launcher refuses to stage it, and its cache stays as it was.
        assertEquals("", Updater.ready);
        assertArrayEquals("build 2".getBytes(), Files.readAllBytes(cached));
        assertEquals("old", Files.readString(payloads.resolve("payload.jar.sig")));
        try (var left = Files.list(payloads)) {
            assertEquals(2, left.count());
        }
    }

    // ── helpers (the social tests use them too) ──

    /** The local cosmetics backend on a free port, and the client pointed at it. */
    public static LocalServers backend(Path dir, String... options) throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        List<String> args = new ArrayList<>(List.of("--certs", dir.resolve("certs").toString(),
                "--https-port", "0", "--http-port", "0", "--default", "cosmetics.example"));
        args.addAll(List.of(options));
        LocalServers servers = LocalServers.start(args.toArray(String[]::new));
        CosmeticsSync.configure("http://127.0.0.1:" + servers.httpPort());
        return servers;
    }

    public static void signIn(String name) {
        CosmeticsSync.reset();
        ((SessionAccessor) (Object) MC).aurora$setSession(new class_320(name, uuid(name), "", Optional.empty(), Optional.empty()));
        CosmeticsSync.ensureAuth();
        await(() -> CosmeticsSync.token() != null);
    }

    /** Updater's whole check, run here rather than on its thread. */
    static void check() throws Exception {
        var m = Updater.class.getDeclaredMethod("check");
        m.setAccessible(true);
        m.invoke(null);
    }

    static String lockedForBlake() {
        return get("/cosmetics/catalogue", blakeToken).get("locked").toString();
    }

    /** Waits up to 10 s, running the client thread's queued work meanwhile. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                MC.runTasks();
                if (done.getAsBoolean()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("Timed out");
    }

    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public static JsonObject json(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    public static JsonObject post(String path, JsonObject body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public static JsonObject get(String path, String token) {
        try {
            return send(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                    .header("Authorization", "Bearer " + token).GET());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JsonObject send(HttpRequest.Builder req) throws Exception {
        HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode(), res.body());
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    public static byte[] png(int... argb) throws Exception {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, argb.length > 0 ? argb[0] : 0xffa02020);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

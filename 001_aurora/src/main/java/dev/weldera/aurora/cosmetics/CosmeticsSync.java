package dev.weldera.aurora.cosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.gui.PlayerProfileScreen;
import dev.weldera.aurora.util.MachineId;
import dev.weldera.aurora.util.Updater;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_642;
import net.minecraft.class_742;

/**
 * The client of the mod's backend: sign-in, the served catalogue, this player's cosmetics out and
 * other players' in, shared capes, releases, crash reports and the admin panel's calls.
 *
 * <p>GETs carry the token as a bearer header; POSTs carry it as "token" in a JSON body, with
 * "machine" for admin calls. Every request runs on a daemon thread, so the client thread never
 * waits; only {@link #sharedCapeName} blocks, and its caller runs it off that thread.</p>
 */
public final class CosmeticsSync {
    private CosmeticsSync() {}

    public record Release(String version, String notes, long at, String sha) {}

    public record AdminPlayer(String uuid, String name, boolean online, long lastSeen, long playtime, String server) {}

    public record Login(String ip, int hits, long lastSeen) {}

    public record Alt(String uuid, String name) {}

    public record Detail(String build, long playtime, Map<String, String> worn, List<Login> logins, List<Alt> alts) {}

    /** target is the player's uuid without dashes; held is the whole granted list. */
    public record Grants(String target, List<String> lockable, List<String> held) {}

    public record Crash(int id, String uuid, String name, String version, long at, String summary) {}

    /** Counts per category, then per design id. */
    public record Usage(Map<String, Map<String, Integer>> worn, Map<String, Map<String, Integer>> granted) {
        public int wearers(String category, String id) { return count(worn, category, id); }

        public int grantees(String category, String id) { return count(granted, category, id); }

        private static int count(Map<String, Map<String, Integer>> m, String category, String id) {
            Map<String, Integer> c = m == null ? null : m.get(category);
            return c == null ? 0 : c.getOrDefault(id, 0);
        }
    }

    /** The outcome of the last unlock, shown under the password box. Never null. */
    public static volatile String adminStatus = "";
    /** The outcome of the last admin action, shown under the admin controls. Never null. */
    public static volatile String adminAction = "";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final Gson GSON = new Gson();
    /** Admin calls run one at a time, in the order they were made, so a later one sees an earlier one's effect. */
    private static final ExecutorService ADMIN = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Aurora-CosmeticsAdmin");
        t.setDaemon(true);
        return t;
    });

    /** Own state is sent when it changes, and at least this often as presence. */
    private static final long BEAT_MS = 30_000;
    /** How often other players' cosmetics are fetched while in a world. */
    private static final long PULL_MS = 5_000;
    private static final long RETRY_MS = 30_000;

    private static volatile String base = "";
    private static volatile String token;
    private static volatile UUID ownUuid;
    private static volatile String status = "";
    private static volatile boolean signingIn;
    private static volatile long retryAt;
    /** Bumped by reset, so a reply meant for an earlier identity or world is dropped. */
    private static final AtomicInteger GEN = new AtomicInteger();

    private static volatile String lastSent;
    private static volatile long nextBeat;
    private static volatile long nextPull;
    private static volatile boolean beating;
    private static volatile boolean pulling;
    /** Catalogue revision last applied; a presence reply with another one refetches it. */
    private static volatile int revision = -1;
    /** Other players' cape URLs already tried, so a failing one is not downloaded every pull. */
    private static final Set<String> CAPES_TRIED = ConcurrentHashMap.newKeySet();

    private static volatile List<Release> releases = List.of();
    private static volatile List<AdminPlayer> adminPlayers = List.of();
    private static volatile int[] activity = new int[0];
    private static volatile Detail detail;
    private static volatile Grants grants;
    private static volatile Usage usage;
    private static volatile List<Crash> crashes = List.of();
    private static volatile String crashReport = "";
    private static volatile int crashReportFor;

    // ── configuration and sign-in ──

    public static void configure(String baseUrl) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        base = b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** The service origin without a trailing slash; "" when off. */
    public static String baseUrl() {
        return base;
    }

    public static boolean enabled() {
        return !base.isEmpty();
    }

    /** The session token, or null while not signed in. */
    public static String token() {
        return token;
    }

    public static UUID ownUuid() {
        return ownUuid;
    }

    /** A player-facing sign-in phrase; "" while signing in. */
    public static String status() {
        return status;
    }

    public static HttpRequest.Builder bearer(HttpRequest.Builder b) {
        String t = token;
        if (t != null) b.header("Authorization", "Bearer " + t);
        return b;
    }

    /** Called every tick: starts a sign-in for the game session when there is no token. */
    public static void ensureAuth() {
        if (!enabled() || token != null || signingIn || System.currentTimeMillis() < retryAt) return;
        class_320 session = class_310.method_1551().method_1548();
        if (session == null || session.method_44717() == null) return;
        signingIn = true;
        int gen = GEN.get();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", session.method_44717().toString());
        body.addProperty("name", session.method_1676());
        run(() -> {
            try {
                JsonObject o = send(post("/cosmetics/auth", body)).getAsJsonObject();
                if (gen != GEN.get()) return;
                ownUuid = session.method_44717();
                token = o.get("token").getAsString();
                status = "Signed in";
                fetchCatalogue();
            } catch (Exception e) {
                status = why(e);
                retryAt = System.currentTimeMillis() + RETRY_MS;
                Aurora.LOG.debug("Cosmetics sign-in failed", e);
            } finally {
                signingIn = false;
            }
        });
    }

    /** Drops what belongs to the last world or identity: the token and other players' cosmetics. */
    public static void reset() {
        GEN.incrementAndGet();
        token = null;
        ownUuid = null;
        status = "";
        retryAt = 0;
        lastSent = null;
        nextBeat = 0;
        nextPull = 0;
        Cosmetics.clearRemote();
    }

    // ── own state out, other players in ──

    /** Every tick in a world: own cosmetics out when they change, other players' in every few seconds. */
    public static void tick() {
        if (token == null) return;
        long now = System.currentTimeMillis();
        if (now >= nextBeat || !ownState().toString().equals(lastSent)) beat();
        if (now >= nextPull && !pulling) {
            nextPull = now + PULL_MS;
            pull();
        }
    }

    /** Every tick while signed in, world or not: presence, and the commands an admin sent. */
    public static void backgroundTick() {
        if (token != null && System.currentTimeMillis() >= nextBeat) beat();
    }

    private static JsonObject ownState() {
        String cape = Cosmetics.getOwnCape();
        String url = Cosmetics.getOwnCapeUrl();
        // Others fetch a cape by URL: an unshared local file has none, and "-none-" passes as is.
        if (!cape.isBlank() && !Cosmetics.NO_CAPE.equals(cape)) {
            String builtIn = VanillaCapes.urlFor(cape);
            cape = !url.isBlank() ? url : builtIn != null ? builtIn : "";
        }
        JsonObject o = new JsonObject();
        o.addProperty("cape", cape);
        o.addProperty("wings", Cosmetics.getOwnWings());
        o.addProperty("hat", Cosmetics.getOwnHat());
        o.addProperty("pet", Cosmetics.getOwnPet());
        o.addProperty("emote", Cosmetics.getOwnEmote());
        o.addProperty("trail", Cosmetics.getOwnTrail());
        o.addProperty("killEffect", Cosmetics.getOwnKillEffect());
        o.addProperty("maceEffect", Cosmetics.getOwnMaceEffect());
        o.addProperty("chatTag", Cosmetics.getOwnChatTag());
        return o;
    }

    private static void beat() {
        if (beating) return;
        beating = true;
        JsonObject state = ownState();
        lastSent = state.toString();
        nextBeat = System.currentTimeMillis() + BEAT_MS;
        class_642 server = class_310.method_1551().method_1558();
        JsonObject body = new JsonObject();
        body.add("cosmetics", state);
        body.addProperty("server", server == null || server.field_3761 == null ? "" : server.field_3761);
        int gen = GEN.get();
        run(() -> {
            try {
                body.addProperty("build", Updater.selfSha());
                JsonObject o = send(post("/cosmetics/presence", body)).getAsJsonObject();
                if (gen != GEN.get()) return;
                if (o.has("revision") && o.get("revision").getAsInt() != revision) fetchCatalogue();
                if (o.has("commands")) for (JsonElement c : o.getAsJsonArray("commands")) obey(c.getAsString());
            } catch (Exception e) {
                Aurora.LOG.debug("Cosmetics presence failed", e);
            } finally {
                beating = false;
            }
        });
    }

    /** Commands an admin queued for this client. */
    private static void obey(String command) {
        class_310 mc = class_310.method_1551();
        switch (command) {
            case "refresh" -> {
                fetchCatalogue();
                nextPull = 0;
            }
            case "quit" -> mc.execute(mc::method_1592);
            default -> Aurora.LOG.debug("Unknown cosmetics command {}", command);
        }
    }

    /**
     * Fetches the cosmetics and stats of every player in the world, of this account and of the player
     * an open profile shows; players the service does not know are cleared.
     */
    private static void pull() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        List<UUID> ids = new ArrayList<>();
        for (class_742 p : mc.field_1687.method_18456()) ids.add(p.method_5667());
        UUID shown = mc.field_1755 instanceof PlayerProfileScreen s ? s.uuid() : null;
        for (UUID u : new UUID[]{ownUuid, shown}) if (u != null && !ids.contains(u)) ids.add(u);
        if (ids.isEmpty()) return;
        StringBuilder q = new StringBuilder();
        for (UUID u : ids) q.append(q.isEmpty() ? "" : ",").append(u);
        int gen = GEN.get();
        pulling = true;
        run(() -> {
            try {
                JsonObject o = send(get("/cosmetics/players?uuids=" + q)).getAsJsonObject();
                if (gen != GEN.get()) return;
                for (UUID u : ids) applyRemote(u, o.getAsJsonObject(u.toString()));
            } catch (Exception e) {
                Aurora.LOG.debug("Cosmetics pull failed", e);
            } finally {
                pulling = false;
            }
        });
    }

    /** A null record clears the player: not an Aurora user. */
    private static void applyRemote(UUID u, JsonObject p) {
        String cape = str(p, "cape");
        Cosmetics.setRemote(u, cape, p != null);
        Cosmetics.setRemoteWings(u, str(p, "wings"));
        Cosmetics.setRemoteHat(u, str(p, "hat"));
        Cosmetics.setRemotePet(u, str(p, "pet"));
        Cosmetics.setRemoteEmote(u, str(p, "emote"));
        Cosmetics.setRemoteTrail(u, str(p, "trail"));
        Cosmetics.setRemoteKillEffect(u, str(p, "killEffect"));
        Cosmetics.setRemoteChatTag(u, str(p, "chatTag"));
        MaceEffects.setRemote(u, str(p, "maceEffect"));
        Cosmetics.setRemotePlaytime(u, num(p, "playtime"));
        Cosmetics.setRemoteOnlineFor(u, num(p, "onlineFor"));
        Cosmetics.setRemoteFirstSeen(u, num(p, "firstSeen"));
        Cosmetics.setRemoteFriends(u, (int) num(p, "friends"));
        // The cape renders from the file CapeManager saves under key(url).
        if (cape.startsWith("http") && !CapeManager.has(cape) && CAPES_TRIED.add(cape)) {
            CapeManager.download(cape, cape);
        }
    }

    // ── catalogue ──

    /** The served designs, the availability sets and this player's roles; applied on the client thread. */
    public static void fetchCatalogue() {
        if (!enabled()) return;
        run(() -> {
            try {
                JsonObject c = send(get("/cosmetics/catalogue?machine=" + MachineId.get())).getAsJsonObject();
                class_310.method_1551().execute(() -> applyCatalogue(c));
            } catch (Exception e) {
                Aurora.LOG.debug("Cosmetics catalogue fetch failed", e);
            }
        });
    }

    private static void applyCatalogue(JsonObject c) {
        RemoteContent.apply(c);
        Cosmetics.setDisabled(sets(c.getAsJsonObject("disabled")));
        Cosmetics.setLocked(sets(c.getAsJsonObject("locked")));
        Cosmetics.setAdminCapable(c.has("adminCapable") && c.get("adminCapable").getAsBoolean());
        Cosmetics.setCreator(c.has("creator") && c.get("creator").getAsBoolean());
        // Only unlocked admin machines get the raw manifest the admin panel edits.
        if (c.has("manifest")) {
            JsonObject m = c.getAsJsonObject("manifest");
            Cosmetics.setAdminManifest(sets(m.getAsJsonObject("disabled")), sets(m.getAsJsonObject("locked")));
        }
        if (c.has("capes")) {
            List<VanillaCapes.Entry> capes = new ArrayList<>();
            for (JsonElement e : c.getAsJsonArray("capes")) capes.add(GSON.fromJson(e, VanillaCapes.Entry.class));
            VanillaCapes.setRemoteCatalogue(capes);
        }
        if (c.has("revision")) revision = c.get("revision").getAsInt();
    }

    private static Map<String, Set<String>> sets(JsonObject o) {
        Map<String, Set<String>> out = new HashMap<>();
        if (o == null) return out;
        for (var e : o.entrySet()) {
            Set<String> ids = ConcurrentHashMap.newKeySet();
            for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsString());
            out.put(e.getKey(), ids);
        }
        return out;
    }

    // ── capes ──

    /** Uploads a cape from the cape folder; the callback gets its link, or null, on the client thread. */
    public static void shareCape(String capeName, Consumer<String> onDone) {
        run(() -> {
            String link = null;
            try {
                byte[] png = Files.readAllBytes(CapeManager.capeDir().resolve(capeName + ".png"));
                JsonObject body = new JsonObject();
                body.addProperty("name", capeName);
                body.addProperty("png", Base64.getEncoder().encodeToString(png));
                String id = send(post("/cosmetics/capes", body)).getAsJsonObject().get("id").getAsString();
                link = base + "/cosmetics/u/" + id + ".png";
                // Recorded, so the cape reads as shared and its link goes out with our state.
                Cosmetics.setCapeId(capeName, link);
            } catch (Exception e) {
                Aurora.LOG.warn("Could not share cape '{}'", capeName, e);
            }
            String done = link;
            if (onDone != null) class_310.method_1551().execute(() -> onDone.accept(done));
        });
    }

    /** Blocking: the name a shared cape link was shared under, or null. */
    public static String sharedCapeName(String link) {
        if (link == null || !link.contains("/cosmetics/u/") || !link.endsWith(".png")) return null;
        try {
            String meta = link.substring(0, link.length() - 4) + ".json";
            JsonObject o = send(HttpRequest.newBuilder(URI.create(meta)).timeout(Duration.ofSeconds(15)).GET())
                    .getAsJsonObject();
            String name = str(o, "name");
            return name.isBlank() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    // ── releases and crash reports ──

    public static void fetchReleases() {
        if (!enabled()) return;
        run(() -> {
            try {
                releases = List.of(GSON.fromJson(send(get("/cosmetics/releases")), Release[].class));
            } catch (Exception e) {
                Aurora.LOG.debug("Release list fetch failed", e);
            }
        });
    }

    /** Newest first. */
    public static List<Release> releases() {
        return releases;
    }

    /** The release name of the running jar, or "" when it is no release. */
    public static String myVersion() {
        String sha = Updater.selfSha();
        if (sha.isEmpty()) return "";
        for (Release r : releases) {
            if (sha.equals(r.sha())) return r.version();
        }
        return "";
    }

    /** The newest release's version with its last number raised, e.g. 1.3 gives 1.4. */
    public static String suggestNextVersion() {
        List<Release> r = releases;
        if (r.isEmpty()) return "1.0";
        String v = r.get(0).version();
        int end = v.length();
        while (end > 0 && !Character.isDigit(v.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && Character.isDigit(v.charAt(start - 1))) start--;
        if (start == end) return v + ".1";
        return v.substring(0, start) + (Long.parseLong(v.substring(start, end)) + 1) + v.substring(end);
    }

    /** Uploads a crash report (already anonymised by CrashReports), waiting briefly for a sign-in. */
    public static void sendCrash(String report) {
        if (report == null || !enabled()) return;
        run(() -> {
            try {
                for (int i = 0; i < 60 && token == null; i++) Thread.sleep(500);
                JsonObject body = new JsonObject();
                body.addProperty("report", report);
                body.addProperty("build", Updater.selfSha());
                send(post("/cosmetics/crash", body));
            } catch (Exception e) {
                Aurora.LOG.warn("Could not send the crash report", e);
            }
        });
    }

    // ── admin ──

    /** "" tries the unlock this machine already holds; the result goes to adminStatus. */
    public static void unlockAdmin(String password) {
        String pw = password == null ? "" : password;
        if (token == null) {
            if (!pw.isEmpty()) adminStatus = "Not signed in to the cosmetics service yet";
            return;
        }
        if (!pw.isEmpty()) adminStatus = "Checking…";
        ADMIN.execute(() -> {
            try {
                JsonObject body = adminBody();
                body.addProperty("password", pw);
                send(post("/cosmetics/admin/unlock", body));
                Cosmetics.setAdmin(true);
                adminStatus = "";
                // Testing designs and the raw manifest come with the catalogue once unlocked.
                fetchCatalogue();
            } catch (Exception e) {
                // A failed remembered unlock leaves the hint under the box.
                if (!pw.isEmpty()) adminStatus = why(e);
            }
        });
    }

    public static void fetchAdminPlayers() {
        adminFetch("/cosmetics/admin/players", r -> adminPlayers = List.of(GSON.fromJson(r, AdminPlayer[].class)));
    }

    public static List<AdminPlayer> adminPlayers() {
        return adminPlayers;
    }

    public static void fetchActivity(int rangeHours, int buckets) {
        adminFetch("/cosmetics/admin/activity?hours=" + rangeHours + "&buckets=" + buckets,
                r -> activity = GSON.fromJson(r, int[].class));
    }

    /** Active players per bucket, oldest first; empty when none fetched. */
    public static int[] activity() {
        return activity;
    }

    public static void fetchDetail(String uuid) {
        adminFetch("/cosmetics/admin/player?target=" + enc(uuid), r -> detail = GSON.fromJson(r, Detail.class));
    }

    public static Detail detail() {
        return detail;
    }

    public static void clearDetail() {
        detail = null;
    }

    /** held null only fetches; otherwise it replaces the player's whole granted list. */
    public static void fetchGrants(String uuid, List<String> held) {
        if (held == null) {
            adminFetch("/cosmetics/admin/grants?target=" + enc(uuid), r -> grants = GSON.fromJson(r, Grants.class));
            return;
        }
        JsonObject body = adminBody();
        body.addProperty("target", uuid);
        body.add("held", GSON.toJsonTree(held));
        adminPost("/cosmetics/admin/grants", body, r -> grants = GSON.fromJson(r, Grants.class));
    }

    public static Grants grants() {
        return grants;
    }

    public static void clearGrants() {
        grants = null;
    }

    /** Queues "refresh" or "quit" for that player's client, which obeys on its next presence beat. */
    public static void adminCommand(String uuid, String command) {
        JsonObject body = adminBody();
        body.addProperty("target", uuid);
        body.addProperty("command", command);
        adminPost("/cosmetics/admin/command", body, r -> {});
    }

    public static void fetchUsage() {
        adminFetch("/cosmetics/admin/usage", r -> usage = GSON.fromJson(r, Usage.class));
    }

    public static Usage usage() {
        return usage;
    }

    /** Sends the manifest the admin panel edits: which designs are disabled and which locked. */
    public static void pushManifest() {
        JsonObject body = adminBody();
        body.add("disabled", GSON.toJsonTree(Cosmetics.rawDisabled()));
        body.add("locked", GSON.toJsonTree(Cosmetics.rawLocked()));
        adminPost("/cosmetics/admin/manifest", body, r -> fetchCatalogue());
    }

    /** Publishes a design in a catalogue section; the callback gets "Published" or the reason it failed. */
    public static void pushContent(String category, JsonObject design, Consumer<String> onDone) {
        JsonObject body = adminBody();
        body.addProperty("category", category);
        body.add("design", design);
        content("/cosmetics/admin/content", body, "Published", onDone);
    }

    public static void deleteContent(String category, String id, Consumer<String> onDone) {
        JsonObject body = adminBody();
        body.addProperty("category", category);
        body.addProperty("id", id);
        content("/cosmetics/admin/content/delete", body, "Deleted", onDone);
    }

    private static void content(String path, JsonObject body, String ok, Consumer<String> onDone) {
        ADMIN.execute(() -> {
            String msg = ok;
            try {
                send(post(path, body));
                fetchCatalogue();
            } catch (Exception e) {
                msg = why(e);
            }
            String done = msg;
            class_310.method_1551().execute(() -> onDone.accept(done));
        });
    }

    public static void fetchCrashes() {
        adminFetch("/cosmetics/admin/crashes", r -> crashes = List.of(GSON.fromJson(r, Crash[].class)));
    }

    public static List<Crash> crashes() {
        return crashes;
    }

    public static void fetchCrashReport(int id) {
        crashReportFor = id;
        crashReport = "";
        adminFetch("/cosmetics/admin/crash?id=" + id, r -> {
            if (crashReportFor == id) crashReport = str(r.getAsJsonObject(), "report");
        });
    }

    /** The open report's text; "" while loading or when none is open. */
    public static String crashReport() {
        return crashReport;
    }

    /** The open report's id; 0 when none is open. */
    public static int crashReportFor() {
        return crashReportFor;
    }

    public static void clearCrashReport() {
        crashReportFor = 0;
        crashReport = "";
    }

    /** Makes the current testing build the release everyone gets, under that version. */
    public static void adminPromoteRelease(String version, String notes) {
        JsonObject body = adminBody();
        body.addProperty("version", version);
        body.addProperty("notes", notes);
        adminPost("/cosmetics/admin/release", body, r -> {
            adminAction = "Pushed " + version + " to everyone";
            fetchReleases();
        });
    }

    private interface Reply {
        void accept(JsonElement reply) throws Exception;
    }

    private static JsonObject adminBody() {
        JsonObject body = new JsonObject();
        body.addProperty("machine", MachineId.get());
        return body;
    }

    /** A quiet admin GET: the panel refetches often, so a failure is only logged. */
    private static void adminFetch(String path, Reply onReply) {
        if (token == null) return;
        String sep = path.contains("?") ? "&" : "?";
        ADMIN.execute(() -> {
            try {
                onReply.accept(send(get(path + sep + "machine=" + MachineId.get())));
            } catch (Exception e) {
                Aurora.LOG.debug("Admin fetch {} failed", path, e);
            }
        });
    }

    /** An admin action: a failure is shown in adminAction. */
    private static void adminPost(String path, JsonObject body, Reply onReply) {
        ADMIN.execute(() -> {
            try {
                onReply.accept(send(post(path, body)));
            } catch (Exception e) {
                adminAction = why(e);
            }
        });
    }

    // ── transport ──

    private static HttpRequest.Builder get(String path) {
        return bearer(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(15)).GET());
    }

    /** Adds the token to the body, as every POST carries it. */
    private static HttpRequest.Builder post(String path, JsonObject body) {
        String t = token;
        if (t != null) body.addProperty("token", t);
        return HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
    }

    /** A reply outside 2xx, carrying the service's player-facing "detail". */
    private static final class Refused extends IOException {
        Refused(String detail) { super(detail); }
    }

    private static String why(Exception e) {
        return e instanceof Refused ? e.getMessage() : "Cannot reach the cosmetics service";
    }

    /** The parsed reply of a 2xx; otherwise a Refused. */
    private static JsonElement send(HttpRequest.Builder req) throws IOException, InterruptedException {
        HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
        JsonElement body;
        try {
            body = JsonParser.parseString(res.body());
        } catch (Exception e) {
            body = new JsonObject();
        }
        // A refused token (the backend forgot it) is dropped, so ensureAuth signs in again.
        if (res.statusCode() == 401) token = null;
        if (res.statusCode() / 100 != 2) {
            String detail = body.isJsonObject() ? str(body.getAsJsonObject(), "detail") : "";
            throw new Refused(detail.isEmpty() ? "Failed (" + res.statusCode() + ")" : detail);
        }
        return body;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static long num(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0L : o.get(key).getAsLong();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static void run(Runnable task) {
        Thread t = new Thread(task, "Aurora-CosmeticsSync");
        t.setDaemon(true);
        t.start();
    }
}

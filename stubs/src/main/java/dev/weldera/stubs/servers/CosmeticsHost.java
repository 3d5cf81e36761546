// Stand-in for cosmetics.example: the mod's own backend, kept in memory.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Sign-in, the served catalogue, each player's cosmetics and presence, shared capes, releases, the
 * in-game update and crash reports; the admin calls are in {@link CosmeticsAdmin}, the social ones
 * (friends, messages, badges, stories) in {@link CosmeticsSocial}. Options:
 * --admin-password PW (without one every unlock is refused), --creators NAME,... (players with the
 * creator role, by name or uuid), --jar FILE (the newest build, the same file payloads.example serves).
 * Players and tokens are package-level, so further endpoints on this host can build on them.
 */
final class CosmeticsHost implements HttpHandler {
    /** The catalogue sections, as the mod reads them and as publishing names them. */
    static final List<String> SECTIONS =
            List.of("pets", "emotes", "emoteClips", "wings", "ears", "trails", "killEffects", "maceEffects");
    static final Gson GSON = new Gson();

    /** A player who signed in once. Changed only under the host's lock. */
    static final class Player {
        final UUID uuid;
        final long firstSeen;
        String name = "";
        /** What the player wears, by category: cape (a URL), wings, hat, pet, emote, trail, ... */
        JsonObject worn = new JsonObject();
        String server = "";
        /** SHA-256 of the jar the player runs. */
        String build = "";
        long lastSeen;
        /** Start of the current online stretch. */
        long since;
        long playtime;
        /** Granted locked designs, as "category:id". */
        final Set<String> grants = new TreeSet<>();
        /** Commands an admin queued, handed over with the next presence reply. */
        final List<String> commands = new ArrayList<>();
        /** Sign-in address -> {hits, last seen}. */
        final Map<String, long[]> logins = new LinkedHashMap<>();
        /** Epoch hours with a presence beat, for the activity graph. */
        final Set<Long> hours = new HashSet<>();

        Player(UUID uuid, long now) {
            this.uuid = uuid;
            this.firstSeen = now;
        }

        /** The mod beats every 30 s, so a minute without one means gone. */
        boolean online(long now) {
            return lastSeen > now - 60;
        }
    }

    /** One request: what it asks and who asks (player null without a valid token). */
    record Request(String method, String path, Map<String, String> query, JsonObject body, Player player, String ip) {
        /** A field of the JSON body, else of the query; "" when absent. */
        String str(String key) {
            JsonElement e = body.get(key);
            return e != null && !e.isJsonNull() ? e.getAsString() : query.getOrDefault(key, "");
        }
    }

    /** What a route answers. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(JsonElement e) {
            return new Reply(200, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** An error with the player-facing "detail" the mod shows. */
        static Reply error(int status, String detail) {
            JsonObject o = new JsonObject();
            o.addProperty("detail", detail);
            return new Reply(status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok() {
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return json(o);
        }
    }

    record Release(String version, String notes, long at, String sha) {}

    record Crash(int id, String uuid, String name, String version, long at, String summary) {}

    private record SharedCape(String name, byte[] png) {}

    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final Map<String, Player> tokens = new ConcurrentHashMap<>();
    /** Section -> design id -> design, in publishing order. */
    final Map<String, Map<String, JsonObject>> content = new HashMap<>();
    /** Category -> design ids, as the admin manifest sets them. */
    Map<String, Set<String>> disabled = new TreeMap<>();
    Map<String, Set<String>> locked = new TreeMap<>();
    /** Bumped on every catalogue change; a client seeing another one in a presence reply refetches. */
    int revision;
    /** Newest first. */
    final List<Release> releases = new ArrayList<>();
    /** Newest first; the texts by id. */
    final List<Crash> crashes = new ArrayList<>();
    final Map<Integer, String> crashReports = new HashMap<>();
    private final Map<String, SharedCape> capes = new HashMap<>();
    final Path jar;
    private final Set<String> creators = new HashSet<>();
    private final CosmeticsAdmin admin;
    private final CosmeticsSocial social;
    private final SecureRandom random = new SecureRandom();

    CosmeticsHost(Map<String, String> options) {
        jar = options.containsKey("jar") ? Path.of(options.get("jar")) : null;
        for (String c : options.getOrDefault("creators", "").split(",")) {
            if (!c.isBlank()) creators.add(c.trim().toLowerCase());
        }
        admin = new CosmeticsAdmin(this, options.get("admin-password"));
        social = new CosmeticsSocial(this, admin);
        for (String s : SECTIONS) content.put(s, new LinkedHashMap<>());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // A story clip comes as raw MP4 bytes, not JSON.
        if (ex.getRequestURI().getPath().equals(CosmeticsStories.CLIP)) {
            social.stories.upload(ex);
            return;
        }
        Reply reply;
        try {
            Request r = read(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (RuntimeException e) {
            // Unreadable JSON, a missing field or a malformed uuid.
            reply = Reply.error(400, "Bad request");
        }
        LocalServers.send(ex, reply.status(), reply.type(), reply.body());
    }

    private Request read(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) query.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
            }
        }
        JsonObject body = new JsonObject();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestMethod().equals("POST") && !text.isBlank()) body = JsonParser.parseString(text).getAsJsonObject();
        // POSTs carry the token in the body, GETs as a bearer header.
        String token = body.has("token") ? body.get("token").getAsString() : null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        return new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body,
                token == null ? null : tokens.get(token), ex.getRemoteAddress().getAddress().getHostAddress());
    }

    private Reply route(Request r) throws IOException {
        if (r.path().startsWith("/cosmetics/social/") || r.path().equals("/cosmetics/admin/badge")) return social.route(r);
        if (r.path().startsWith("/cosmetics/admin/")) return admin.route(r);
        if (r.method().equals("GET") && r.path().startsWith("/cosmetics/u/")) return sharedCape(r.path().substring(13));
        return switch (r.method() + " " + r.path()) {
            case "POST /cosmetics/auth" -> auth(r);
            case "GET /cosmetics/catalogue" -> Reply.json(catalogue(r));
            case "POST /cosmetics/presence" -> presence(r);
            case "GET /cosmetics/players" -> players(r);
            case "POST /cosmetics/capes" -> shareCape(r);
            case "GET /cosmetics/releases" -> Reply.json(GSON.toJsonTree(releases));
            case "GET /cosmetics/version" -> version(r);
            case "GET /cosmetics/jar" -> jar == null || !Files.isRegularFile(jar)
                    ? Reply.error(404, "No build") : new Reply(200, "application/java-archive", Files.readAllBytes(jar));
            case "POST /cosmetics/crash" -> crash(r);
            default -> Reply.error(404, "Not found");
        };
    }

    /** The least sign-in: a token tied to the uuid and name the game session gives. */
    private Reply auth(Request r) {
        UUID uuid = UUID.fromString(r.str("uuid"));
        long now = now();
        Player p = players.computeIfAbsent(uuid, u -> new Player(u, now));
        p.name = r.str("name");
        long[] login = p.logins.computeIfAbsent(r.ip(), ip -> new long[2]);
        login[0]++;
        login[1] = now;
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, p);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("uuid", uuid.toString());
        return Reply.json(o);
    }

    /** Served designs (testing ones to unlocked admin machines only), availability and roles. */
    private JsonObject catalogue(Request r) {
        boolean tester = admin.unlocked(r);
        JsonObject c = new JsonObject();
        content.forEach((section, designs) -> {
            JsonArray a = new JsonArray();
            for (JsonObject d : designs.values()) {
                if (tester || !(d.has("testing") && d.get("testing").getAsBoolean())) a.add(d);
            }
            c.add(section, a);
        });
        c.add("disabled", GSON.toJsonTree(disabled));
        // A design granted to this player is no longer locked for them.
        Map<String, Set<String>> lockedFor = new TreeMap<>();
        locked.forEach((cat, ids) -> {
            Set<String> left = new TreeSet<>();
            for (String id : ids) if (r.player() == null || !r.player().grants.contains(cat + ":" + id)) left.add(id);
            lockedFor.put(cat, left);
        });
        c.add("locked", GSON.toJsonTree(lockedFor));
        c.addProperty("adminCapable", admin.hasPassword());
        c.addProperty("creator", creator(r.player()));
        if (tester) {
            JsonObject m = new JsonObject();
            m.add("disabled", GSON.toJsonTree(disabled));
            m.add("locked", GSON.toJsonTree(locked));
            c.add("manifest", m);
        }
        c.addProperty("revision", revision);
        return c;
    }

    /** A signed-in player named in --creators, by name or uuid. */
    boolean creator(Player p) {
        return p != null && (creators.contains(p.name.toLowerCase()) || creators.contains(p.uuid.toString()));
    }

    /** A beat every 30 s and on each change: own cosmetics, server and build in; queued commands out. */
    private Reply presence(Request r) {
        Player p = r.player();
        if (p == null) return Reply.error(401, "Sign in first");
        long now = now();
        if (p.online(now)) p.playtime += now - p.lastSeen;
        else p.since = now;
        p.lastSeen = now;
        p.hours.add(now / 3600);
        if (r.body().has("cosmetics")) p.worn = r.body().getAsJsonObject("cosmetics");
        p.server = r.str("server");
        p.build = r.str("build");
        JsonObject o = new JsonObject();
        o.add("commands", GSON.toJsonTree(p.commands));
        p.commands.clear();
        o.addProperty("revision", revision);
        return Reply.json(o);
    }

    /** The cosmetics and stats of the players asked for, by uuid; players never seen are left out. */
    private Reply players(Request r) {
        if (r.player() == null) return Reply.error(401, "Sign in first");
        long now = now();
        JsonObject out = new JsonObject();
        for (String id : r.str("uuids").split(",")) {
            if (id.isBlank()) continue;
            Player p = players.get(UUID.fromString(id.trim()));
            if (p == null || p.lastSeen == 0) continue;
            JsonObject o = p.worn.deepCopy();
            o.addProperty("playtime", p.playtime);
            o.addProperty("onlineFor", p.online(now) ? now - p.since : 0);
            o.addProperty("firstSeen", p.firstSeen);
            o.addProperty("friends", social.friendCount(p.uuid));
            out.add(p.uuid.toString(), o);
        }
        return Reply.json(out);
    }

    /** Stores a PNG under an id made from its content, so sharing it again gives the same link. */
    private Reply shareCape(Request r) {
        if (r.player() == null) return Reply.error(401, "Sign in first");
        byte[] png = Base64.getDecoder().decode(r.str("png"));
        if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P') return Reply.error(400, "Not a PNG");
        String id = sha256(png).substring(0, 16);
        capes.put(id, new SharedCape(r.str("name"), png));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return Reply.json(o);
    }

    /** id.png is the image, id.json the name it was shared under. */
    private Reply sharedCape(String file) {
        int dot = file.lastIndexOf('.');
        SharedCape cape = dot < 0 ? null : capes.get(file.substring(0, dot));
        if (cape == null) return Reply.error(404, "No such cape");
        if (file.endsWith(".png")) return new Reply(200, "image/png", cape.png());
        JsonObject o = new JsonObject();
        o.addProperty("name", cape.name());
        return file.endsWith(".json") ? Reply.json(o) : Reply.error(404, "No such cape");
    }

    /**
     * The build a client should run: unlocked admin machines get the jar file as it is ("latest"),
     * everyone else the last pushed release. /cosmetics/jar always serves the file, so a file
     * replaced after a push is refused by release clients until the next push.
     */
    private Reply version(Request r) throws IOException {
        JsonObject o = new JsonObject();
        if (admin.unlocked(r)) {
            if (jar == null || !Files.isRegularFile(jar)) return Reply.error(404, "No build");
            o.addProperty("sha256", sha256(Files.readAllBytes(jar)));
            o.addProperty("channel", "latest");
            o.addProperty("built", Files.getLastModifiedTime(jar).toMillis() / 1000);
        } else {
            if (releases.isEmpty()) return Reply.error(404, "No release");
            o.addProperty("sha256", releases.get(0).sha());
            o.addProperty("channel", "release");
            o.addProperty("built", releases.get(0).at());
        }
        // The jar's signature when one lies beside it, as payloads.example sends it.
        Path sig = jar == null ? null : jar.resolveSibling(jar.getFileName() + ".sig");
        if (sig != null && Files.isRegularFile(sig)) o.addProperty("sig", Files.readString(sig).trim());
        return Reply.json(o);
    }

    /** Anyone may send a report; a signed-in sender is named with it. */
    private Reply crash(Request r) {
        String report = r.str("report");
        if (report.isBlank()) return Reply.error(400, "Empty report");
        int id = crashes.size() + 1;
        Player p = r.player();
        crashes.add(0, new Crash(id, p == null ? "" : p.uuid.toString(), p == null ? "" : p.name,
                r.str("build"), now(), summary(report)));
        crashReports.put(id, report);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return Reply.json(o);
    }

    /** The report's description line, else its first line. */
    private static String summary(String report) {
        String first = "";
        for (String line : report.split("\\R")) {
            if (line.startsWith("Description: ")) return line.substring(13).trim();
            if (first.isEmpty()) first = line.trim();
        }
        return first.length() > 120 ? first.substring(0, 120) : first;
    }

    /** Which build a sha is: the release, the testing jar, an older release, or "" when unknown. */
    String buildOf(String sha) throws IOException {
        if (sha.isEmpty()) return "";
        if (!releases.isEmpty() && sha.equals(releases.get(0).sha())) return "release";
        if (jar != null && Files.isRegularFile(jar) && sha.equals(sha256(Files.readAllBytes(jar)))) return "testing";
        for (Release rel : releases) if (sha.equals(rel.sha())) return "outdated";
        return "";
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}

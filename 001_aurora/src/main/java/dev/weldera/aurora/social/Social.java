package dev.weldera.aurora.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.cosmetics.CosmeticsSync;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client to the friends + private messaging service (same origin as cosmetics,
 * /cosmetics/social/*). Authenticates with the shared CosmeticsSync token.
 *
 * <p>A poll keeps the friend list + unread count fresh (faster while the social
 * screen is open), and a long-poll stream delivers new messages as they land.
 */
public final class Social {
    private Social() {}

    /** A friend or pending relationship. {@code state} is friends|incoming|outgoing. */
    public record Friend(UUID uuid, String name, String state, boolean online, long playtime, int unread, boolean typing, String server, long lastAt) {
        /** True once conversation history exists (any message, sent or received). */
        public boolean talked() {
            // 0 means no message has been exchanged.
            return lastAt > 0;
        }

        public boolean incoming() {
            return "incoming".equals(state);
        }

        public boolean outgoing() {
            return "outgoing".equals(state);
        }

        public boolean accepted() {
            return "friends".equals(state);
        }
    }

    /** One chat message. {@code id} dedupes within a conversation. */
    public record Msg(long id, UUID from, String body, long at) {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static volatile List<Friend> friends = List.of();
    private static volatile int unread;
    private static final Map<UUID, List<Msg>> CONVOS = new ConcurrentHashMap<>();

    /** The signed-in account's UUID, falling back to the session profile. */
    public static UUID selfUuid() {
        UUID authed = CosmeticsSync.ownUuid();
        if (authed != null) return authed;
        class_310 mc = class_310.method_1551();
        // Null when there is no session profile.
        return mc.method_1548() == null ? null : mc.method_1548().method_44717();
    }

    public static boolean ready() {
        return CosmeticsSync.enabled() && CosmeticsSync.token() != null;
    }

    /** Why social is not ready, as a short player-facing phrase. */
    public static String signInStatus() {
        if (!CosmeticsSync.enabled()) {
            return "Cosmetics service is off";
        }

        class_310 mc = class_310.method_1551();
        if (mc.method_1548() == null) {
            return "No Minecraft session";
        }

        String s = CosmeticsSync.status();
        // A blank status falls back to the generic phrase.
        return s == null || s.isBlank() ? "Signing in…" : s;
    }
    /** Last poll/action error for the screen to surface; null when healthy. */
    private static volatile String error;

    public static List<Friend> friends() {
        return friends;
    }

    /** UUIDs of every friend and pending request. */
    public static List<UUID> knownUuids() {
        List<UUID> out = new java.util.ArrayList<>(friends.size());
        for (Friend f : friends) {
            out.add(f.uuid());
        }

        return out;
    }

    public static int unread() {
        return unread;
    }

    public static String error() {
        return error;
    }

    public static boolean isTyping(UUID peer) {
        if (peer == null) {
            return false;
        }

        for (Friend f : friends) {
            if (peer.equals(f.uuid())) {
                return f.typing();
            }
        }

        return false;
    }

    public static List<Msg> conversation(UUID peer) {
        // An unknown peer gives an empty list; stored lists are immutable.
        return CONVOS.getOrDefault(peer, List.of());
    }

    /** Poll cadences. */
    private static final long IDLE_MS = 20_000L;
    /** Mutual-friends cache, keyed by profile; a miss triggers one background fetch. */
    private static final Map<UUID, List<String>> MUTUAL = new ConcurrentHashMap<>();
    private static final Set<UUID> MUTUAL_BUSY = ConcurrentHashMap.newKeySet();

    /**
     * Names of accounts a friend of yours is also friends with, for the profile
     * card. Fetched lazily and cached. Returns null until the first fetch has
     * completed.
     */
    public static List<String> mutual(UUID who) {
        if (who == null) {
            // A null uuid gets an empty list, never the null that means pending.
            return List.of();
        }

        List<String> have = MUTUAL.get(who);
        if (have != null) {
            return have;
        }

        // add() returns false while a fetch for this uuid is in flight, so at most one runs at a
        // time. A failed or non-2xx fetch caches nothing, and the next call retries.
        if (CosmeticsSync.token() != null && MUTUAL_BUSY.add(who)) {
            run(() -> {
                try {
                    HttpResponse<String> res = get("/cosmetics/social/mutual?target=" + enc(who.toString()));
                    // Any non-2xx status is a failure.
                    if (res.statusCode() / 100 != 2) {
                        return;
                    }

                    JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                    List<String> names = new java.util.ArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("names")) {
                        names.add(el.getAsString());
                    }

                    MUTUAL.put(who, List.copyOf(names));
                } catch (Exception e) {
                    Aurora.LOG.debug("Mutual lookup failed", e);
                } finally {
                    MUTUAL_BUSY.remove(who);
                }
            });
        }

        // Null means not known yet, unlike an empty list, which means no mutuals. Without a token
        // no fetch starts and this stays null.
        return null;
    }

    public static void forgetMutual(UUID who) {
        if (who != null) {
            MUTUAL.remove(who);
        }
    }

    private static final long OPEN_MS = 2_000L;

    /**
     * Friend actions by name-or-uuid, so a profile opened from chat needs no
     * stored uuid. {@code done} runs on the main thread once the action has
     * finished, whether or not it succeeded.
     */
    public static void request(String nameOrUuid, Runnable done) {
        act("/cosmetics/social/friend/request", "target", nameOrUuid, done);
    }

    public static void accept(String nameOrUuid, Runnable done) {
        act("/cosmetics/social/friend/accept", "target", nameOrUuid, done);
    }

    public static void remove(String nameOrUuid, Runnable done) {
        act("/cosmetics/social/friend/remove", "target", nameOrUuid, done);
    }

    /** Clear the conversation history on both sides (friendship stays). */
    public static void clearConversation(UUID peer) {
        if (!ready() || peer == null) {
            return;
        }

        // The local copy is dropped before the server confirms. If the call fails, the view stays
        // empty until history is reloaded.
        CONVOS.remove(peer);
        run(() -> {
            try {
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("peer", peer.toString());
                HttpResponse<String> res = post("/cosmetics/social/clear", body.toString());
                if (res.statusCode() / 100 != 2) {
                    error = detail(res.body());
                } else {
                    error = null;
                    pollFriends();
                }
            } catch (Exception e) {
                error = "Cannot reach the service";
            }
        });
    }

    /** Local mute list; it only suppresses message notifications. */
    private static final java.util.Set<UUID> MUTED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean muted(UUID peer) {
        return peer != null && MUTED.contains(peer);
    }

    public static void setMuted(UUID peer, boolean mute) {
        if (peer == null) {
            return;
        }

        if (mute) {
            MUTED.add(peer);
        } else {
            MUTED.remove(peer);
        }
    }

    public static java.util.List<UUID> mutedList() {
        return java.util.List.copyOf(MUTED);
    }

    private static void act(String path, String key, String value, Runnable done) {
        if (!ready()) {
            error = "Not signed in";
            // When not ready, done is never run.
            return;
        }

        run(() -> {
            try {
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty(key, value);
                HttpResponse<String> res = post(path, body.toString());
                if (res.statusCode() / 100 != 2) {
                    error = detail(res.body());
                } else {
                    error = null;
                    pollFriends();
                }
            } catch (Exception e) {
                error = "Cannot reach the service";
            }

            if (done != null) {
                // Runs after both success and failure, on the client thread.
                onClient(done);
            }
        });
    }

    private static volatile long lastPoll;
    private static volatile boolean polling;

    /** Periodic tick: keeps sign-in alive and polls friends and messages when due. */
    public static void tick(boolean screenOpen) {
        // Keep the shared sign-in warm even when social is not ready.
        CosmeticsSync.ensureAuth();
        // The polling flag keeps a slow poll from overlapping the next; sign-in upkeep above still
        // runs every tick.
        if (!ready() || polling) {
            return;
        }

        // Keep the background cosmetics sync and the live stream running.
        CosmeticsSync.backgroundTick();
        ensureStream();
        long now = System.currentTimeMillis();
        // The poll runs at most every 2 s with the screen open and every 20 s otherwise; lastPoll
        // starts at 0, so the first ready tick polls at once.
        if (now - lastPoll < (screenOpen ? OPEN_MS : IDLE_MS)) {
            return;
        }

        // lastPoll is stamped before the request, so a failed poll also waits a full interval.
        lastPoll = now;
        polling = true;
        run(() -> {
            try {
                pollFriends();
                pollMessages();
                error = null;
            } catch (Exception e) {
                error = "Cannot reach the service";
            } finally {
                polling = false;
            }
        });
    }

    /** Drop all social state and stop the live stream. */
    public static void clear() {
        Thread t = streamThread;
        if (t != null) {
            t.interrupt();
        }

        dev.weldera.aurora.gui.SocialToast.clear();
        friends = List.of();
        CONVOS.clear();
        // The next batch counts as a first sync, so the backlog comes back without toasts.
        cursor = 0;
        synced = false;
        unread = 0;
        error = null;
    }

    public static void send(UUID peer, String text) {
        send(peer, text, null);
    }

    /** Send with an async error callback (null on success), result on the main thread. */
    public static void send(UUID peer, String text, java.util.function.Consumer<String> done) {
        // text must not be null. Blank text is ignored, and the trimmed text is what is echoed and
        // sent.
        if (!ready() || peer == null || text.isBlank()) {
            return;
        }

        // Optimistic local echo so the bubble lands instantly; the history reload
        // after sending replaces it with the stored copy (real id + authoritative time).
        append(peer, new Msg(Long.MAX_VALUE, selfUuid(), text.trim(), System.currentTimeMillis() / 1000));
        run(() -> {
            try {
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("target", peer.toString());
                body.addProperty("body", text.trim());
                HttpResponse<String> res = post("/cosmetics/social/message", body.toString());
                String problem = null;
                if (res.statusCode() / 100 != 2) {
                    error = detail(res.body());
                    problem = error;
                } else {
                    error = null;
                    // The reload replaces the optimistic echo with the stored copy.
                    history(peer);
                }

                if (done != null) {
                    // problem is null on success.
                    onClient(done, problem);
                }
            } catch (Exception e) {
                error = "Message not sent";
                if (done != null) {
                    onClient(done, error);
                }
            }
        });
    }

    private static volatile long lastTyping;

    /** Tell the peer we're typing (throttled to one call per 3s); nothing persists. */
    public static void typing(UUID peer) {
        if (!ready() || peer == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // lastTyping is shared across peers, so a signal to a second peer within 3 s of the first
        // is dropped.
        if (now - lastTyping < 3_000L) {
            return;
        }

        lastTyping = now;
        run(() -> {
            try {
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("peer", peer.toString());
                post("/cosmetics/social/typing", body.toString());
            } catch (Exception e) {
                // Typing is best-effort; a dropped indicator is not worth surfacing.
            }
        });
    }

    /** Opened a conversation: load its history, then mark it read. */
    public static void open(UUID peer) {
        if (!ready() || peer == null) {
            return;
        }

        run(() -> {
            try {
                // History loads before the read mark, and the friend poll after it refreshes the
                // unread counts.
                history(peer);
                com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("peer", peer.toString());
                post("/cosmetics/social/read", body.toString());
                pollFriends();
            } catch (Exception e) {
                // Best-effort: the screen shows whatever the last poll produced.
            }
        });
    }

    private static void pollFriends() throws Exception {
        HttpResponse<String> res = get("/cosmetics/social/friends");
        if (res.statusCode() / 100 != 2) {
            return;
        }

        JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
        List<Friend> out = new java.util.ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("friends")) {
            JsonObject f = el.getAsJsonObject();
            try {
                // An entry with a bad uuid or number is skipped (NumberFormatException is an
                // IllegalArgumentException); missing optional fields default to 0, false or "".
                out.add(new Friend(UUID.fromString(f.get("uuid").getAsString()), str(f, "name"), str(f, "state"), f.has("online") && f.get("online").getAsBoolean(),
                        f.has("playtime") ? f.get("playtime").getAsLong() : 0L, f.has("unread") ? f.get("unread").getAsInt() : 0,
                        f.has("typing") && f.get("typing").getAsBoolean(), str(f, "server"),
                        f.has("last_at") ? f.get("last_at").getAsLong() : 0L));
            } catch (IllegalArgumentException e) {
                // Skip entries with a malformed uuid or number.
            }
        }

        // Online friends first, then offline, incoming requests, outgoing requests;
        // within a group: most unread, talked-to, most recent, then by name.
        out.sort((a, b) -> {
            // Rank: online 0, offline 1, incoming 2, outgoing 3. Pending states are tested before
            // online, so an online incoming request ranks 2, not 0.
            int ra = a.incoming() ? 2 : a.outgoing() ? 3 : a.online() ? 0 : 1;
            int rb = b.incoming() ? 2 : b.outgoing() ? 3 : b.online() ? 0 : 1;
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            if (a.unread() != b.unread()) {
                // Arguments are swapped so higher unread sorts first; for example, 5 unread ranks
                // above 1.
                return Integer.compare(b.unread(), a.unread());
            }
            if (a.talked() != b.talked()) {
                return a.talked() ? -1 : 1;
            }
            if (a.lastAt() != b.lastAt()) {
                // Arguments are swapped so newer lastAt sorts first.
                return Long.compare(b.lastAt(), a.lastAt());
            }
            return a.name().compareToIgnoreCase(b.name());
        });
        // Readers get an immutable snapshot that is swapped in whole through the volatile field.
        friends = List.copyOf(out);
        // The total badge comes from the server's top-level count, not a sum of the per-friend
        // values.
        unread = o.has("unread") ? o.get("unread").getAsInt() : 0;
    }

    private static volatile long cursor;
    /** False until a batch has come in since start or clear(); a cursor still 0 does not tell. */
    private static volatile boolean synced;

    private static void pollMessages() throws Exception {
        HttpResponse<String> res = get("/cosmetics/social/messages?since=" + cursor);
        if (res.statusCode() / 100 != 2) {
            return;
        }

        ingest(res.body());
    }

    /** Append one batch of messages (and advance the cursor). Shared by poll + stream. */
    private static synchronized void ingest(String body) {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        JsonArray arr = o.getAsJsonArray("messages");
        // The first batch since start or clear() is appended without toasts. An empty first
        // batch can leave the cursor at 0, so the cursor alone cannot tell.
        boolean first = !synced;
        synced = true;
        for (JsonElement el : arr) {
            JsonObject m = el.getAsJsonObject();
            try {
                long id = m.get("id").getAsLong();
                // Ids at or below the cursor are already held, which drops messages the poll and
                // the stream both delivered.
                if (id <= cursor) {
                    continue;
                }

                UUID from = UUID.fromString(m.get("from").getAsString());
                String text = str(m, "body");
                // A message a history reload already loaded is not toasted again.
                boolean held = conversation(from).stream().anyMatch(h -> h.id() == id);
                append(from, new Msg(id, from, text, m.has("at") ? m.get("at").getAsLong() : 0L));
                cursor = id;
                // First sync primes the cursor without toasting every old message.
                if (!first && !held) {
                    notify(str(m, "name"), text, from);
                }
            } catch (IllegalArgumentException e) {
                // Skip messages with a malformed id, sender or timestamp.
            }
        }

        if (o.has("cursor")) {
            // The server cursor may run ahead of the last message id; max keeps the cursor from
            // ever moving backward.
            cursor = Math.max(cursor, o.get("cursor").getAsLong());
        }
    }

    private static volatile Thread streamThread;
    /** The token the stream was refused with; no new loop starts until another one comes. */
    private static volatile String refused;

    /**
     * Long-poll live sync: one held connection the server resolves the instant a
     * message lands. Keeps a single daemon loop alive while signed in; a gap costs
     * nothing because the cursor resumes exactly. On error it backs off; on 401 it
     * stops, and the next tick restarts it once signed in again.
     */
    private static void ensureStream() {
        if (!ready() || java.util.Objects.equals(CosmeticsSync.token(), refused)) {
            return;
        }

        Thread t = streamThread;
        if (t != null && t.isAlive()) {
            return;
        }

        Thread nt = new Thread(Social::streamLoop, "Aurora-Social-Stream");
        nt.setDaemon(true);
        streamThread = nt;
        nt.start();
    }

    private static void streamLoop() {
        try {
            while (ready() && !Thread.currentThread().isInterrupted()) {
                try {
                    // The server holds the request up to 25 s, under getHeld's 40 s timeout.
                    HttpResponse<String> res = getHeld("/cosmetics/social/stream?since=" + cursor + "&wait=25");
                    // On 401 the loop ends; finally clears streamThread, and a fresh loop starts
                    // once a sign-in brings another token.
                    if (res.statusCode() == 401) {
                        refused = CosmeticsSync.token();
                        return;
                    }

                    if (res.statusCode() / 100 == 2) {
                        ingest(res.body());
                        error = null;
                    } else {
                        // A non-2xx reply waits 3 s; a thrown error waits 5 s, so a down service
                        // is not hammered.
                        Thread.sleep(3_000L);
                    }
                } catch (InterruptedException stop) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(5_000L);
                }
            }
        } catch (InterruptedException exit) {
            // Cleared/signed out; daemon thread ends quietly.
        } finally {
            streamThread = null;
        }
    }

    private static void history(UUID peer) throws Exception {
        // Messages ingested after this point are newer than the reload and are kept.
        long since = cursor;
        HttpResponse<String> res = get("/cosmetics/social/history?peer=" + enc(peer.toString()));
        if (res.statusCode() / 100 != 2) {
            return;
        }

        JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
        List<Msg> out = new java.util.ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("messages")) {
            JsonObject m = el.getAsJsonObject();
            // There is no per-entry catch here, so one malformed message aborts the reload and the
            // previous list stays in place.
            UUID from = UUID.fromString(m.get("from").getAsString());
            out.add(new Msg(m.get("id").getAsLong(), from, str(m, "body"), m.has("at") ? m.get("at").getAsLong() : 0L));
        }

        long newest = 0;
        for (Msg m : out) {
            // The newest loaded id; messages ingested past it, and past the cursor the reload
            // started at, are kept. The shared cursor is left alone so other conversations'
            // messages still arrive.
            newest = Math.max(newest, m.id());
        }

        long top = Math.max(newest, since);
        CONVOS.compute(peer, (k, existing) -> {
            List<Msg> merged = new java.util.ArrayList<>(out);
            if (existing != null) {
                for (Msg m : existing) {
                    if (m.id() > top && m.id() != Long.MAX_VALUE) {
                        merged.add(m);
                    }
                }
            }

            return List.copyOf(merged);
        });
    }

    /** In-game toasts for messages from someone other than the open conversation, unless muted. */
    private static void notify(String who, String body, UUID from) {
        onClient(() -> {
            class_310 mc = class_310.method_1551();
            class_437 current = mc.field_1755;
            // No toast while the sender's conversation is the one on screen.
            if (current instanceof dev.weldera.aurora.gui.SocialScreen s && from.equals(s.viewing())) {
                return;
            }

            if (muted(from)) {
                return;
            }

            dev.weldera.aurora.gui.SocialToast.push(who == null || who.isBlank() ? "Message" : who, body, from);
        });
    }

    private static void append(UUID peer, Msg msg) {
        CONVOS.compute(peer, (k, existing) -> {
            // Stored lists are immutable copies, so the list is rebuilt here; compute keeps each
            // key's update atomic against concurrent appends.
            List<Msg> list = new java.util.ArrayList<>(existing == null ? List.of() : existing);
            for (Msg m : list) {
                // The local echo's Long.MAX_VALUE id is exempt from dedupe, so several pending
                // echoes can sit side by side until a history reload replaces the whole list.
                if (m.id() == msg.id() && m.id() != Long.MAX_VALUE) {
                    return list;
                }
            }

            list.add(msg);
            return List.copyOf(list);
        });
    }

    private static String detail(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            return !o.has("detail") ? "That did not work" : o.get("detail").getAsString();
        } catch (Exception e) {
            return "That did not work";
        }
    }

    private static String str(JsonObject o, String key) {
        // A missing key or JSON null becomes "".
        return !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String enc(String s) {
        // Null encodes as an empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Long-held GET for the live stream (the server parks it until a message lands). */
    private static HttpResponse<String> getHeld(String path) throws Exception {
        HttpRequest req = CosmeticsSync.bearer(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(40))
                .GET())
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        HttpRequest req = CosmeticsSync.bearer(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .GET())
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Auth travels as the token field in the JSON body, not as a bearer header like get().
     */
    private static HttpResponse<String> post(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static void run(Runnable task) {
        Thread t = new Thread(task, "Aurora-Social");
        t.setDaemon(true);
        t.start();
    }

    /**
     * With no client instance the task is dropped.
     */
    private static void onClient(Runnable task) {
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            mc.execute(task);
        }
    }

    private static void onClient(java.util.function.Consumer<String> done, String problem) {
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            mc.execute(() -> done.accept(problem));
        }
    }
}

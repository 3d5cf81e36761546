/*
 * Keeps a client-side copy of the story rails, opened stories and saved memories in step with the
 * cosmetics backend over HTTP, and uploads, recaptions and deletes stories. Every network call
 * goes through run, which starts a daemon worker thread and sets busy so that tick holds off its
 * periodic pull while a request is in flight. Results the UI waits for go back to the game thread
 * through class_310.method_1551().execute. Each list is published by swapping a volatile reference
 * to an immutable copy, so readers such as rail(), discover() and memories() see either the old
 * list or the new one. Successful story writes pull the rails again, and successful memory writes
 * pull the memories again.
 */
package dev.weldera.aurora.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.cosmetics.CosmeticsSync;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_310;

/**
 * Your stories and the ones from other players, kept in step with the
 * cosmetics backend. Does nothing while you are not signed in.
 */
public final class Stories {
    /**
     * This is 256 × 1024 × 1024 bytes, which matches the 256 from maxClipMb and the "over 256MB"
     * messages; both upload paths check Files.size against it before reading or sending anything.
     */
    private static final long MAX_CLIP_BYTES = 268435456L;

    private Stories() {}

    /**
     * One row of a rail, built in fetchRail; a missing count or unseen becomes 0, latest becomes
     * 0L and mine becomes false.
     */
    public record Teller(UUID uuid, String name, int count, int unseen, long latest, boolean mine) {
        /** Whether any of their stories is still unseen. */
        public boolean hasUnseen() { return unseen > 0; }
    }

    /**
     * Built in open; a missing frames value becomes 1, so moves() is false for it, and missing
     * timestamps become 0L.
     */
    public record Story(String id, String media, String caption, String audience,
                        long postedAt, long expiresAt, int views, int frames) {
        /** Whether it has more than one frame to play. */
        public boolean moves() { return frames > 1; }
    }

    /**
     * One client serves every request here; this sets only the connect timeout, and each request
     * sets its own overall limit (15 s GET, 60 s JSON POST, 20 s picture, 5 min clip).
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * rail holds the "friends" scope and discover holds the "public" scope; pull replaces each one
     * whole, and only when its fetch returns a list, so a failed status keeps the previous
     * contents.
     */
    private static volatile List<Teller> rail = List.of();
    private static volatile List<Teller> discover = List.of();


    /** Everyone telling something in the open. No network in here: it is read. */
    public static List<Teller> discover() { return discover; }
    /**
     * Stories per author as fetched by open; a successful recaption or delete removes that
     * author's entry, so storiesOf returns an empty list until open runs again.
     */
    private static final Map<UUID, List<Story>> OPENED = new ConcurrentHashMap<>();

    /** Ticks between rail pulls while the screen is open. */
    private static final int POLL_TICKS = 200;

    /**
     * Volatile because worker threads write it and tick reads it on the game thread.
     */
    private static volatile boolean busy;
    private static int sincePoll;

    public static List<Teller> rail() { return rail; }
    /**
     * Authors never opened, or dropped after an edit, give an empty list rather than null.
     */
    public static List<Story> storiesOf(UUID who) { return OPENED.getOrDefault(who, List.of()); }

    /** Called off the client tick. Idle while the screen is closed. */
    public static void tick(boolean railShowing) {
        // The counter only advances while the rail is shown, a token exists and no request is
        // running, so time spent busy lengthens the gap; a pull starts on the 200th such call,
        // about every ten seconds at 20 ticks a second.
        if (!railShowing) return;
        if (CosmeticsSync.token() == null) return;
        if (busy) return;
        if (++sincePoll < POLL_TICKS) return;
        sincePoll = 0;
        run(Stories::pull);
    }

    /**
     * Runs on a worker thread. The token is read again because the user can sign out between
     * scheduling and running; an exception from the friends fetch propagates to run and skips the
     * public fetch.
     */
    private static void pull() throws Exception {
        String t = CosmeticsSync.token();
        if (t == null) return;
        List<Teller> mates = fetchRail(t, "friends");
        if (mates != null) rail = mates;
        List<Teller> strangers = fetchRail(t, "public");
        if (strangers != null) discover = strangers;
    }

    private static List<Teller> fetchRail(String token, String scope) throws Exception {
        // get adds the bearer header, and the scope is URL-encoded into the query.
        HttpResponse<String> res = get("/cosmetics/social/stories?scope=" + enc(scope));
        // Integer division by 100 accepts any 2xx status; for example, 404 gives 4, and null tells
        // pull to keep the old list.
        if (res.statusCode() / 100 != 2) return null;
        JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
        List<Teller> out = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("rail")) {
            JsonObject t = el.getAsJsonObject();
            // A bad uuid (IllegalArgumentException) or a non-numeric count (NumberFormatException,
            // a subclass) drops only that entry, and the rest of the rail still loads.
            try {
                out.add(new Teller(UUID.fromString(t.get("uuid").getAsString()),
                    str(t, "name"), num(t, "count"), num(t, "unseen"),
                    t.has("latest") ? t.get("latest").getAsLong() : 0L,
                    t.has("mine") && t.get("mine").getAsBoolean()));
            } catch (IllegalArgumentException ignored) {}
        }
        // The list is published as an immutable copy, so UI code reading the volatile field cannot
        // change it or see it half-built.
        return List.copyOf(out);
    }

    /** Open someone's stories: fetch them and start loading their media. */
    public static void open(UUID who, Runnable done) {
        // When signed out, this returns without calling done.
        if (CosmeticsSync.token() == null) return;
        run(() -> {
            HttpResponse<String> res = get("/cosmetics/social/story?author=" + enc(who.toString()));
            // On a non-2xx status done is never called, and any earlier entry for this author
            // stays.
            if (res.statusCode() / 100 != 2) return;
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            List<Story> out = new ArrayList<>();
            for (JsonElement el : o.getAsJsonArray("stories")) {
                JsonObject s = el.getAsJsonObject();
                out.add(new Story(str(s, "id"), str(s, "media"), str(s, "caption"),
                    str(s, "audience"),
                    s.has("posted_at") ? s.get("posted_at").getAsLong() : 0L,
                    s.has("expires_at") ? s.get("expires_at").getAsLong() : 0L,
                    num(s, "views"),
                    s.has("frames") ? s.get("frames").getAsInt() : 1));
            }
            // The list is stored before the prefetch and the callback, so storiesOf already
            // returns it when done runs.
            OPENED.put(who, List.copyOf(out));

            // Start the media coming down while you read, not after you tap.
            for (Story s : out) Clips.prefetch(s.media());

            // The callback runs on the game thread, where UI state can be touched.
            if (done != null) class_310.method_1551().execute(done);
        });
    }

    /** Tell the server a story was seen. */
    public static void markSeen(String storyId) {
        // Fire and forget: the response and any failure go only to run's debug log.
        if (CosmeticsSync.token() == null || storyId == null) return;
        run(() -> send("/cosmetics/social/story/seen",
            idBody(CosmeticsSync.token(), storyId)));
    }

    /**
     * Post a picture. {@code done} gets {@code null} on success, or the reason
     * to show when it didn't go up, called back on the main thread.
     */

    public static void post(Path image, String caption, String audience, int frames,
                            Consumer<String> done) {
        // The public overload always passes false, so the file goes through StoryMedia.encode and
        // is sent as a base64 "png" field.
        post(image, false, caption, audience, frames, done);
    }
    /**
     * Unlike the JSON post, this streams the raw file as the request body with a bearer header and
     * puts every other field in the query string.
     */
    public static void postClip(Path mp4, String caption, String audience,
                                double startSec, double lengthSec, Consumer<String> done) {
        String t = CosmeticsSync.token();

        // The sign-out case is reported through done on the game thread, like any other failure.
        if (t == null) { finish(done, "Not signed in"); return; }
        run(() -> {
            String problem;
            try {
                // The size is checked on the worker thread; returning early skips both the upload
                // and the rail refresh.
                if (Files.size(mp4) > MAX_CLIP_BYTES) {
                    finish(done, "That clip is over 256MB"); return;
                }
                // The file goes up as it is; the cut is sent as start and length.
                String url = "/cosmetics/social/story/clip"
                    + "?caption=" + enc(caption == null ? "" : caption)
                    + "&audience=" + enc(audience)
                    + "&start=" + String.format(java.util.Locale.ROOT, "%.3f", startSec)
                    + "&length=" + String.format(java.util.Locale.ROOT, "%.3f", lengthSec);
                HttpResponse<String> res = HTTP.send(
                    CosmeticsSync.bearer(HttpRequest.newBuilder(
                        URI.create(CosmeticsSync.baseUrl() + url))
                        .timeout(Duration.ofMinutes(5))
                        .header("Content-Type", "application/octet-stream")
                        .POST(HttpRequest.BodyPublishers.ofFile(mp4))).build(),
                    HttpResponse.BodyHandlers.ofString());
                // A non-2xx status becomes the server's detail text, or "Failed (code)".
                problem = res.statusCode() / 100 == 2 ? null : detail(res);
            } catch (Exception e) {
                Aurora.LOG.warn("Clip post failed", e);
                problem = "Could not post that clip";
            }
            // The rails are refreshed before finish, so the new story is already listed when done
            // runs; a failed refresh does not turn the post into an error.
            if (problem == null) try { pull(); } catch (Exception ignored) {}
            finish(done, problem);
        });
    }
    private static void post(Path file, boolean clip, String caption, String audience,
                             int frames, Consumer<String> done) {
        String t = CosmeticsSync.token();
        if (t == null) { finish(done, "Not signed in"); return; }
        run(() -> {
            String problem;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("token", t);

                if (clip) {
                    // This branch reads the whole file into memory and base64 grows it by a third,
                    // so a 3 MB clip becomes about a 4 MB JSON string.
                    if (Files.size(file) > MAX_CLIP_BYTES) {
                        finish(done, "That clip is over 256MB");
                        return;
                    }
                    body.addProperty("mp4", Base64.getEncoder()
                        .encodeToString(Files.readAllBytes(file)));
                } else {
                    // StoryMedia.encode returns the file's bytes unchanged when its longest edge
                    // is at most 1024 and it is at most 3,500,000 bytes; otherwise it sends a
                    // box-scaled PNG.
                    body.addProperty("png", Base64.getEncoder()
                        .encodeToString(StoryMedia.encode(file)));

                }
                body.addProperty("caption", caption == null ? "" : caption);
                body.addProperty("audience", audience);
                body.addProperty("frames", frames);

                // send adds no bearer header; the token travels in the body instead.
                HttpResponse<String> res = send("/cosmetics/social/story", body.toString());
                problem = res.statusCode() / 100 == 2 ? null : detail(res);
            } catch (Exception e) {
                Aurora.LOG.warn("Story post failed", e);
                problem = clip ? "Could not post that clip" : "Could not post that picture";
            }
            if (problem == null) try { pull(); } catch (Exception ignored) {}
            finish(done, problem);
        });
    }
    /** Change a story's caption while keeping its pixels. Blank takes it off. */
    public static void recaption(UUID author, String storyId, String caption,
                                 Consumer<String> done) {
        String t = CosmeticsSync.token();
        // A null storyId is also reported as "Not signed in".
        if (t == null || storyId == null) { finish(done, "Not signed in"); return; }
        run(() -> {
            String problem;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("token", t);
                body.addProperty("id", storyId);
                body.addProperty("caption", caption == null ? "" : caption);
                HttpResponse<String> res = send("/cosmetics/social/story/caption", body.toString());
                problem = res.statusCode() / 100 == 2 ? null : detail(res);
            } catch (Exception e) {
                Aurora.LOG.warn("Story recaption failed", e);
                problem = "Could not change that caption";
            }
            // Drop the open copy so the viewer re-reads instead of showing what it had.
            if (problem == null) { OPENED.remove(author); try { pull(); } catch (Exception ignored) {} }
            finish(done, problem);
        });
    }

    /** Take one of your stories down. */
    public static void delete(UUID author, String storyId, Consumer<String> done) {
        String t = CosmeticsSync.token();
        if (t == null || storyId == null) { finish(done, "Not signed in"); return; }
        run(() -> {
            String problem;
            try {
                HttpResponse<String> res = send("/cosmetics/social/story/delete",
                    idBody(t, storyId));
                problem = res.statusCode() / 100 == 2 ? null : detail(res);
            } catch (Exception e) {
                Aurora.LOG.warn("Story delete failed", e);
                problem = "Could not delete that story";
            }
            // Drop the open copy so the viewer does not keep drawing what is gone.
            if (problem == null) { OPENED.remove(author); try { pull(); } catch (Exception ignored) {} }
            finish(done, problem);
        });
    }

    /** Hand the result back on the game thread, where the caller is waiting. */
    private static void finish(Consumer<String> done, String problem) {
        // done may be null; a null problem means success, and the call is deferred to the game
        // thread.
        if (done != null) class_310.method_1551().execute(() -> done.accept(problem));
    }

    /** The server's own detail if it sent one; otherwise the status code. */
    private static String detail(HttpResponse<String> res) {
        // Any parse failure, including an HTML body or a non-string detail, falls through to the
        // status code; for example, a 500 with a plain body gives "Failed (500)".
        try {
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (o.has("detail") && !o.get("detail").isJsonNull())
                return o.get("detail").getAsString();
        } catch (Exception ignored) {}
        return "Failed (" + res.statusCode() + ")";
    }

    // ── Pictures ───────────────────────────────────────────────────────────

    /**
     * The picture behind a media path, once it is here.
     *
     * <p>Nothing blocks on this: the first call starts the download and
     * returns null, so keep asking until it is ready.</p>
     *
     * <p>Loaded pictures stay cached.</p>
     */
    private static final Map<String, StoryMedia.Picture> PICTURES = new HashMap<>();
    /**
     * This is a concurrent set because worker threads remove keys in their finally block while
     * callers add keys.
     */
    private static final Set<String> FETCHING = ConcurrentHashMap.newKeySet();

    /**
     * This needs no token and sends no bearer header. A cache hit returns at once, and a failed
     * FETCHING.add means a download is already running, so this returns null.
     */
    public static StoryMedia.Picture picture(String media) {
        if (media == null || media.isEmpty()) return null;
        StoryMedia.Picture have = PICTURES.get(media);

        if (have != null) return have;
        if (!FETCHING.add(media)) return null;
        run(() -> {
            try {
                HttpResponse<byte[]> res = HTTP.send(
                    HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + media))
                        .timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
                // The finally clears FETCHING on a bad status or an exception too, so the next
                // call tries the download again.
                if (res.statusCode() / 100 != 2) return;
                byte[] bytes = res.body();
                // PICTURES is a plain HashMap, so it is written only on the game thread, along
                // with the texture upload.
                class_310.method_1551().execute(() -> register(media, bytes));
            } finally { FETCHING.remove(media); }
        });
        return null;
    }

    private static void register(String media, byte[] bytes) {
        // FETCHING can be cleared before this queued call runs, so a second download of the same
        // media can finish here; this check keeps the first texture.
        if (PICTURES.containsKey(media)) return;
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // The texture key keeps only lowercase letters and digits, so "/media/Ab_12.png"
            // becomes "mediab12png".
            PICTURES.put(media, StoryMedia.upload(media.replaceAll("[^a-z0-9]", ""),
                class_1011.method_4309(in)));
        } catch (Exception e) {
            // A failed decode is logged but not cached, so the next picture call downloads it
            // again.
            Aurora.LOG.warn("Could not load story image {}", media, e);
        }
    }

    // ── Memories ───────────────────────────────────────────────────────────
    /** Stories kept past the expiry that takes them down. */

    public record Memory(String id, String media, String caption, long savedAt, int frames) {
        public boolean moves() { return frames > 1; }
    }

    /**
     * Replaced whole by pullMemories, and read by kept without locking.
     */
    private static volatile List<Memory> memories = List.of();

    public static List<Memory> memories() { return memories; }
    /** Keep a story as a memory, then refresh the list. */
    public static void saveMemory(String storyId, Runnable done) {
        String t = CosmeticsSync.token();
        // When signed out or given a null id, this returns without calling done.
        if (t == null || storyId == null) return;
        run(() -> {
            String problem;
            try {
                HttpResponse<String> res = send("/cosmetics/social/memory",
                    idBody(t, storyId));
                problem = res.statusCode() / 100 == 2 ? null : detail(res);
            } catch (Exception e) {
                Aurora.LOG.warn("Memory save failed", e);
                problem = "Could not keep that story";
            }
            // pullMemories only schedules another worker, so done can run before memories() shows
            // the change.
            if (problem == null) pullMemories();
            // done runs after a success or a failure alike; the problem text goes only to the log.
            if (done != null) class_310.method_1551().execute(done);
        });
    }
    public static void deleteMemory(String memoryId, Runnable done) {
        String t = CosmeticsSync.token();
        if (t == null || memoryId == null) return;
        run(() -> {
            String problem;
            try {
                HttpResponse<String> res = send("/cosmetics/social/memory/delete",
                    idBody(t, memoryId));
                problem = res.statusCode() / 100 == 2 ? null : detail(res);

            } catch (Exception e) {
                Aurora.LOG.warn("Memory delete failed", e);
                problem = "Could not delete that";
            }
            if (problem == null) pullMemories();
            if (done != null) class_310.method_1551().execute(done);
        });
    }

    public static void pullMemories() {
        if (CosmeticsSync.token() == null) return;
        run(() -> {
            HttpResponse<String> res = get("/cosmetics/social/memories");
            if (res.statusCode() / 100 != 2) return;
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            List<Memory> out = new ArrayList<>();
            // A missing frames value becomes 1 and a missing saved_at becomes 0L, as in open.
            for (JsonElement el : o.getAsJsonArray("memories")) {
                JsonObject m = el.getAsJsonObject();
                out.add(new Memory(str(m, "id"), str(m, "media"), str(m, "caption"),
                    m.has("saved_at") ? m.get("saved_at").getAsLong() : 0L,
                    m.has("frames") ? m.get("frames").getAsInt() : 1));
            }
            memories = List.copyOf(out);
        });
    }

    /** Whether this one is kept, judged off the memories already fetched. */
    public static boolean kept(String media) {
        if (media == null) return false;
        // Matches on the media path, not the story id, against whatever list was last fetched.
        for (Memory m : memories) if (media.equals(m.media())) return true;
        return false;
    }

    /**
     * Memories and cached pictures are left as they are.
     */
    public static void clear() { rail = List.of(); discover = List.of(); OPENED.clear(); }

    // ── HTTP ───────────────────────────────────────────────────────────────
    // busy keeps the poll from starting while a request is still running.

    private static void run(Work work) {
        // busy is set before the thread starts, so a tick cannot start a poll between this call
        // and the worker beginning.
        busy = true;
        Thread t = new Thread(() -> {
            // Failures are logged only at debug level; callers that report errors to the user
            // catch exceptions themselves.
            try { work.run(); } catch (Exception e) { Aurora.LOG.debug("Stories request failed", e); }
            finally { busy = false; }

        }, "aurora-stories");
        // Each request gets its own daemon thread, so requests can overlap and none of them keeps
        // the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Lets the lambdas above throw checked exceptions from HttpClient and Files.
     */
    private interface Work { void run() throws Exception; }

    /** A JSON body with the session token and an id, escaped properly. */
    private static String idBody(String token, String id) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("id", id);
        return body.toString();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Authenticated with the bearer header, with a 15 s limit.
        return HTTP.send(CosmeticsSync.bearer(HttpRequest.newBuilder(
                URI.create(CosmeticsSync.baseUrl() + path))
            .timeout(Duration.ofSeconds(15)).GET()).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> send(String path, String json) throws Exception {
        // Posts the body as UTF-8 JSON with a 60 s limit and no bearer header.
        return HTTP.send(HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        // Null becomes an empty string; form encoding turns "a b&c" into "a+b%26c".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String k) {
        // A missing key or JSON null gives "", so record fields are never null.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        // A missing key or JSON null gives 0, and a non-numeric string throws
        // NumberFormatException.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    /** The largest clip that may be posted, in megabytes. */
    public static long maxClipMb() { return 256; }
}

package dev.weldera.aurora.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Fetches a player's past usernames. Tries crafty.gg first and falls back to
 * ashcon.app when crafty gives fewer than two entries. Hidden crafty names are
 * skipped and adjacent same-day duplicates collapsed. Async, cached, backed off
 * on failure, and never caches an empty result.
 */
public final class NameHistory {

    /** One past name: {@code changedAt} is the raw timestamp string from the
     *  provider (may be null); {@code current} marks the first entry. */
    public record Entry(String name, String changedAt, boolean current) {}

    /**
     * One client for all lookups; each request below adds its own 10-second timeout on top of the
     * 5-second connect limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Only non-empty histories are stored here; a failed or empty lookup goes to RETRY_AFTER
     * instead.
     */
    private static final Map<UUID, List<Entry>> CACHE = new ConcurrentHashMap<>();
    /** Which provider supplied each UUID's history: "crafty.gg" or "ashcon.app". */
    private static final Map<UUID, String> SOURCE = new ConcurrentHashMap<>();

    /** The provider that supplied this player's history, or "" if none. */
    public static String sourceFor(UUID uuid) {
        return uuid == null ? "" : SOURCE.getOrDefault(uuid, "");
    }
    /**
     * Present while a fetch thread runs for the UUID, so each UUID has at most one lookup running
     * at a time.
     */
    private static final Map<UUID, Boolean> INFLIGHT = new ConcurrentHashMap<>();
    /** UUID -> wall-clock ms before which we won't retry a failed lookup. */
    private static final Map<UUID, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    /**
     * One minute between retries of a lookup that failed or found nothing.
     */
    private static final long RETRY_BACKOFF_MS = 60_000L;

    private NameHistory() {}

    /**
     * Dash a raw (dash-less) UUID, as Mojang returns: 32 hex chars to the
     * canonical 8-4-4-4-12 form. Returned as-is if already dashed or odd width.
     */
    private static String dashed(String raw) {
        // For example "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef", which UUID.fromString accepts.
        if (raw.length() != 32) return raw;
        return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-"
                + raw.substring(12, 16) + "-" + raw.substring(16, 20) + "-"
                + raw.substring(20);
    }

    /**
     * Cached history, {@code null} while a lookup is pending, or an empty list
     * if the last lookup failed and is still backing off.
     */
    public static List<Entry> get(UUID uuid) {
        // A null UUID gets an empty list and never starts a fetch.
        if (uuid == null) return List.of();
        List<Entry> hit = CACHE.get(uuid);
        if (hit != null) return hit;
        Long after = RETRY_AFTER.get(uuid);
        if (after != null && System.currentTimeMillis() < after) return List.of();
        // Callers must treat null as "loading": it is returned both when this call starts a fetch
        // and when one is already running.
        fetch(uuid);
        return null;
    }

    private static void fetch(UUID uuid) {
        // putIfAbsent makes the check and the claim one atomic step, so concurrent callers cannot
        // both start a thread.
        if (INFLIGHT.putIfAbsent(uuid, Boolean.TRUE) != null) return;
        Thread t = new Thread(() -> {
            try {
                List<Entry> found = List.of();
                HttpResponse<String> crafty = get(
                        CRAFTY + uuid);
                // Any 2xx status (200 to 299) counts as success; a null response means the request
                // itself threw.
                if (crafty != null && crafty.statusCode() / 100 == 2)
                    found = parseCrafty(crafty.body());
                if (!found.isEmpty()) SOURCE.put(uuid, "crafty.gg");
                // With fewer than two crafty entries, try ashcon and keep
                // whichever history is longer.
                if (found.size() < 2) {
                    HttpResponse<String> ash = get(
                            API + uuid);
                    if (ash != null && ash.statusCode() / 100 == 2) {
                        List<Entry> legacy = parse(ash.body());
                        // Strictly longer only, so crafty keeps a tie.
                        if (legacy.size() > found.size()) {
                            found = legacy;
                            SOURCE.put(uuid, "ashcon.app");
                        }
                    }
                }
                // An empty result is never cached, so the next get after the back-off tries again.
                if (found.isEmpty()) {
                    backOff(uuid);
                    return;
                }
                // The cache is written before the finally clears INFLIGHT, so a caller never sees
                // neither a running lookup nor a cached result.
                CACHE.put(uuid, found);
                RETRY_AFTER.remove(uuid);
            } catch (Exception e) {
                // Anything thrown in either lookup or parse lands here and gets the same
                // one-minute back-off as an empty result.
                backOff(uuid);
            } finally {
                INFLIGHT.remove(uuid);
            }
        }, "aurora-namehistory");
        // Daemon, so a hung request never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Collapse consecutive entries that share a name on the same calendar day. */
    private static List<Entry> collapse(List<Entry> in) {
        List<Entry> out = new ArrayList<>(in.size());
        for (Entry e : in) {
            // Only the last kept entry is compared, so repeats of a name that are not adjacent all
            // stay.
            Entry last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last.name().equalsIgnoreCase(e.name())
                    && sameDay(last.changedAt(), e.changedAt())) continue;
            out.add(e);
        }
        return out;
    }

    private static boolean sameDay(String a, String b) {
        // Two missing timestamps count as the same day; one missing and one present never do.
        if (a == null || b == null) return a == null && b == null;
        // Compares the first ten characters, the yyyy-MM-dd part of an ISO timestamp, so
        // "2021-03-04T10:00Z" and "2021-03-04T23:59Z" match. Strings shorter than ten never match.
        return a.length() >= 10 && b.length() >= 10 && a.regionMatches(0, b, 0, 10);
    }

    private static HttpResponse<String> get(String url) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", AGENT)
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(10))
                    .GET().build();
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Every failure, including timeouts and bad URIs, becomes null, so callers only need
            // to check for null and the status.
            return null;
        }
    }

    private static List<Entry> parseCrafty(String body) {
        List<Entry> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!root.has("data") || !root.get("data").isJsonObject()) return out;
            JsonObject data = root.getAsJsonObject("data");
            if (!data.has("usernames") || !data.get("usernames").isJsonArray()) return out;
            for (JsonElement el : data.getAsJsonArray("usernames")) {
                if (!el.isJsonObject()) continue;
                JsonObject e = el.getAsJsonObject();
                // Only an explicit true hides an entry; a missing or JSON-null flag keeps it.
                if (e.has("hidden") && !e.get("hidden").isJsonNull()
                        && e.get("hidden").getAsBoolean()) continue;
                String name = str(e, "username", "name");
                if (name == null) continue;
                out.add(new Entry(name, str(e, "changed_at", "changedAt"), false));
            }
        } catch (Exception ignored) { return List.of(); }
        // Collapse adjacent same-day duplicates and flag the first entry as
        // the current name.
        out = collapse(out);
        if (!out.isEmpty()) {
            Entry first = out.get(0);
            out.set(0, new Entry(first.name(), first.changedAt(), true));
        }
        return out;
    }

    private static void backOff(UUID uuid) {
        RETRY_AFTER.put(uuid, System.currentTimeMillis() + RETRY_BACKOFF_MS);
    }

    private static List<Entry> parse(String body) {
        List<Entry> out = new ArrayList<>();
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) return out;
        JsonObject o = root.getAsJsonObject();

        JsonArray arr = null;
        // The first key, in this order, that holds an array wins; the rest are ignored.
        for (String key : new String[]{"username_history", "usernameHistory", "names", "history"}) {
            if (o.has(key) && o.get(key).isJsonArray()) { arr = o.getAsJsonArray(key); break; }
        }
        if (arr == null) return out;

        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject e = el.getAsJsonObject();
            String name = str(e, "username", "name", "value");
            if (name == null) continue;
            // Null when none of these keys has a non-blank value; collapse and sameDay accept
            // that.
            String when = str(e, "changed_at", "changedAt", "date", "changedToAt");
            out.add(new Entry(name, when, false));
        }

        // Reverse so the newest name comes first, and flag it as the current
        // name.
        Collections.reverse(out);
        if (!out.isEmpty()) {
            Entry first = out.get(0);
            out.set(0, new Entry(first.name(), first.changedAt(), true));
        }
        return out;
    }

    private static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            // JSON null, objects and arrays are skipped; numbers and booleans come back as their
            // text.
            if (o.has(k) && o.get(k).isJsonPrimitive()) {
                String v = o.get(k).getAsString();
                if (!v.isBlank()) return v;
            }
        }
        return null;
    }

    /**
     * Resolve a typed name to the account under it via Mojang's profile API.
     * Async; callback receives the UUID or null if no such account was found,
     * plus the canonical casing (or the typed name).
     */
    public static void resolveAsync(String name, BiConsumer<UUID, String> done) {
        // The callback runs on this background thread, not on the caller's thread.
        Thread t = new Thread(() -> {
            UUID id = null; String resolved = name;
            try {
                HttpResponse<String> res = get(
                        MOJANG + URLEncoder.encode(name, StandardCharsets.UTF_8));
                if (res != null && res.statusCode() / 100 == 2 && !res.body().isBlank()) {
                    JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                    if (o.has("id")) {
                        id = UUID.fromString(dashed(o.get("id").getAsString()));
                        if (o.has("name")) resolved = o.get("name").getAsString();
                    }
                }
            } catch (Exception ignored) {}
            done.accept(id, resolved);
        }, "aurora-namelookup");
        t.setDaemon(true); t.start();
    }

    /** Drop all cached history, pending lookups and back-offs. */
    public static void clear() {
        // SOURCE is left as it is.
        CACHE.clear();
        // A fetch thread still running when this is called clears its own INFLIGHT entry when it
        // finishes.
        INFLIGHT.clear();
        RETRY_AFTER.clear();
    }

    private static final String CRAFTY = "https://api.crafty.gg/api/v2/players/";
    private static final String MOJANG = "https://api.mojang.com/users/profiles/minecraft/";
    private static final String API = "https://api.ashcon.app/mojang/v2/user/";
    private static final String AGENT = "Aurora/1.0 (Minecraft client)";
}

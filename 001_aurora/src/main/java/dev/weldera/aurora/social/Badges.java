package dev.weldera.aurora.social;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Badges shown on profiles and the roster.
 *
 * <p>Badges are fetched from {@code GET /cosmetics/social/badges}. Alpha / Beta /
 * Tester / Staff are granted by hand through the admin calls below; every badge
 * that can be granted is listed in {@link #GRANTABLE}. The label and tint are
 * defined once here.</p>
 */
public final class Badges {
    private Badges() {}

    /** One awarded badge. {@code hidden} marks a badge the owner chose not to show. */
    public record Badge(String id, String label, String kind, boolean hidden) {
        public boolean earned() { return "earned".equals(kind); }
    }

    /** Every badge that can be granted by hand, in the order the admin portal lists them. */
    public static final String[] GRANTABLE = {"alpha", "beta", "tester", "staff"};

    /** What a badge is called — derived from its id, so adding one never also means
     * registering a name somewhere. */
    public static String labelOf(String id) {
        // "alpha" becomes "Alpha"; null or empty gives "".
        return id == null || id.isEmpty() ? "" : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /** A line describing the badge. Empty for unknown ids. */
    public static String blurb(String id) {
        // The id must not be null: a switch on a null string throws NullPointerException.
        return switch (id) {
            case "alpha"   -> "Here before Aurora was public.";
            case "beta"    -> "Here through the beta.";
            case "tester"  -> "Runs the testing build.";
            case "staff"   -> "Helps run Aurora.";
            case "veteran" -> "A hundred hours in Aurora.";
            case "regular" -> "Fifty hours in Aurora.";
            case "settled" -> "Ten hours in Aurora.";
            default        -> "";
        };
    }

    /**
     * ARGB with full alpha. Badges without their own tint, including the time-based ones, share
     * the default. The id must not be null.
     */
    public static int color(String id) {
        return switch (id) {
            case "alpha"  -> 0xFFE8B93C;
            case "beta"   -> 0xFF9F7AEA;
            case "tester" -> 0xFF6BE08A;
            case "staff"  -> 0xFFE06B6B;
            default       -> 0xFFB794F6;
        };
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Badges per UUID; a missing entry means not fetched yet. ASKED holds when the last fetch for
     * a UUID started, INFLIGHT holds the UUIDs being fetched right now, and AGAIN those to fetch
     * again once that fetch ends.
     */
    private static final Map<UUID, List<Badge>> CACHE = new ConcurrentHashMap<>();
    private static final Set<UUID> INFLIGHT = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> AGAIN = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();
    private static final long TTL_MS = 60_000L;

    /** Last status message of a badge action, for the UI. */
    public static volatile String status = "";

    /** True while the player is signed in to a cosmetics-enabled service. */
    public static boolean ready() {
        return CosmeticsSync.enabled() && CosmeticsSync.token() != null;
    }

    /** Badges shown for {@code who}. Fetched async; null until the first answer
     * arrives, so the first render draws a frame without them and a later one picks
     * them up. */
    public static List<Badge> of(UUID who) {
        // A null UUID gets an empty list rather than null, so it never looks like a pending fetch.
        if (who == null) return List.of();
        request(who, false);
        return CACHE.get(who);
    }

    /** Our own badges, for the signed-in UUID. Null while our UUID is unknown or
     * nothing has been fetched yet. */
    public static List<Badge> mine() {
        UUID me = Social.selfUuid();
        if (me == null) return null;
        request(me, false);
        return CACHE.get(me);
    }

    /** Asks again for {@code who}'s badges, ignoring the TTL. */
    private static void refresh(UUID who) {
        if (who != null) request(who, true);
    }

    private static void request(UUID who, boolean force) {
        if (!ready()) return;
        long now = System.currentTimeMillis();
        Long asked = ASKED.get(who);
        // Throttles the per-frame calls from of() and mine() to one fetch per UUID every 60 s. The
        // 60 s runs from when the last fetch started, whether or not it succeeded.
        if (!force && asked != null && now - asked < TTL_MS) return;
        // INFLIGHT.add is atomic, so only one of several concurrent callers starts a fetch for a
        // UUID. A forced request that arrives while one is running is left to that fetch to run
        // when it ends, as its answer may predate the change that forced this one.
        if (!INFLIGHT.add(who)) {
            if (force) AGAIN.add(who);
            return;
        }
        ASKED.put(who, now);

        run(() -> {
            try {
                // Only our own list is fetched without a target, and only it is diffed for new
                // badges.
                boolean self = who.equals(Social.selfUuid());
                String q = "/cosmetics/social/badges";
                if (!self) q += "?target=" + enc(who.toString());
                HttpResponse<String> res = get(q);
                // On a non-2xx answer the cache keeps its previous value, which is null if nothing
                // was ever fetched.
                if (res.statusCode() / 100 != 2) return;
                List<Badge> fresh = parse(JsonParser.parseString(res.body()).getAsJsonObject());
                CACHE.put(who, fresh);
                if (self) announce(fresh);
            } catch (Exception e) {
                Aurora.LOG.debug("Badge fetch failed", e);
            } finally {
                // Cleared on every path, including a bad status or a parse failure, so the next
                // request for this UUID can start.
                INFLIGHT.remove(who);
                if (AGAIN.remove(who)) request(who, true);
            }
        });
    }

    // ------------------------------------------------------------------
    //  New badges
    //
    //  The client remembers which badges it has seen and plays a quiet cue + toast
    //  for the rest. The first sighting is silent — there's nothing to compare
    //  against, so it only seeds the remembered set.
    // ------------------------------------------------------------------

    private static final java.util.Set<String> SEEN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * False until one list has been announced or a non-empty set restored. An empty restore leaves
     * it false, so the next own fetch seeds silently.
     */
    private static boolean seeded;

    /** The ids remembered so far, for the config save. */
    public static List<String> seenList() { return List.copyOf(SEEN); }

    /** Restores the remembered set from disk and counts it as already announced. */
    public static void restoreSeen(java.util.Collection<String> ids) {
        SEEN.addAll(ids);
        if (!ids.isEmpty()) seeded = true;
    }

    /** Diff against what we remembered, celebrate the new ones, remember the result. */
    private static void announce(List<Badge> fresh) {
        List<Badge> gained = new ArrayList<>();
        // SEEN.add has to run before the seeded test: swapped, the && would skip it while seeding
        // and the first list would never be remembered. Only ids not already in SEEN count as
        // gained.
        for (Badge b : fresh) if (SEEN.add(b.id()) && seeded) gained.add(b);
        boolean first = !seeded;
        seeded = true;
        if (first || gained.isEmpty()) {
            // Still write the file: the first sighting is what seeds it, and without
            // this a fresh install would re-announce everything on the next launch.
            if (!first) return;
        }
        // Saving and the toast are handed to mc.execute rather than run on this worker thread.
        // With no mc nothing is saved, though SEEN and seeded are already updated.
        var mc = net.minecraft.class_310.method_1551();
        if (mc == null) return;
        mc.execute(() -> {
            dev.weldera.aurora.config.ConfigManager.save();
            if (first) return;   // silent seeding
            for (Badge b : gained) {
                dev.weldera.aurora.gui.SocialToast.system("Badge unlocked",
                        b.label() + " is now on your profile.");
            }
            if (mc.method_1483() != null) {
                mc.method_1483().method_4873(
                        net.minecraft.class_1109.method_4757(
                                net.minecraft.class_3417.field_14709, 1.4f, 0.5f));
            }
        });
    }

    /**
     * A reply without "badges" yields an empty list. Entries with no id are skipped, a blank label
     * falls back to the id, and a missing hidden flag means shown. A non-object entry throws,
     * which leaves the cache as it was.
     */
    private static List<Badge> parse(JsonObject o) {
        List<Badge> out = new ArrayList<>();
        if (o.has("badges")) {
            for (var el : o.getAsJsonArray("badges")) {
                JsonObject b = el.getAsJsonObject();
                String id = str(b, "id");
                if (id.isEmpty()) continue;
                // Each entry carries a "hidden" flag, so the owner can see both what is
                // displayed and what they've tucked away.
                out.add(new Badge(id, str(b, "label").isEmpty() ? id : str(b, "label"),
                        str(b, "kind"),
                        b.has("hidden") && b.get("hidden").getAsBoolean()));
            }
        }
        return List.copyOf(out);
    }

    /** Hides or shows one of our own badges on our own profile. Optimistic: the
     * cache is patched right away, and the list is fetched again afterwards so it
     * matches what the service holds. */
    public static void setHidden(String badge, boolean hidden) {
        UUID me = Social.selfUuid();
        if (!ready() || me == null || badge == null || badge.isEmpty()) return;

        List<Badge> local = CACHE.get(me);
        if (local != null) {
            List<Badge> next = new ArrayList<>(local.size());
            for (Badge b : local) {
                next.add(b.id().equals(badge)
                        ? new Badge(b.id(), b.label(), b.kind(), hidden) : b);
            }
            // Cached lists are immutable, so the entry is swapped for a patched copy. Nothing is
            // patched if our list was never fetched, but the post still goes out.
            CACHE.put(me, List.copyOf(next));
        }
        run(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("badge", badge);
                body.addProperty("hidden", hidden);
                HttpResponse<String> res = post("/cosmetics/social/badges/hide", body.toString());
                if (res.statusCode() / 100 != 2) {
                    status = "Could not save that (" + res.statusCode() + ")";
                } else {
                    status = "";
                }
            } catch (Exception e) {
                status = "Could not reach the service";
                Aurora.LOG.debug("Badge hide failed", e);
            } finally {
                // Reflect what the service actually holds rather than what we hoped.
                request(me, true);
            }
        });
    }

    // ------------------------------------------------------------------
    //  Admin grants
    //
    //  The service decides whether a grant is allowed. This side only remembers the
    //  set the service last reported, so the portal can show it without waiting on
    //  a round trip.
    // ------------------------------------------------------------------

    private static final Map<String, List<String>> ADMIN_HELD = new ConcurrentHashMap<>();

    /** Loads a player's badges for the grant panel when the portal opens on them. */
    public static void adminOpen(String targetUuid) {
        // Accepts the UUID with or without dashes; anything that doesn't parse as one is ignored.
        try { refresh(UUID.fromString(dashed(targetUuid))); }
        catch (IllegalArgumentException e) { /* not a uuid — nothing to fetch */ }
    }

    /** True once we've been told who holds what for {@code targetUuid} — that's "knows
     * they hold nothing" as well as "holds something", so the caller can tell it must
     * not fetch again. (An empty {@link #adminHeld} is ambiguous between the two.) */
    public static boolean adminKnows(String targetUuid) {
        return ADMIN_HELD.containsKey(key(targetUuid));
    }

    /** The badges the service last reported for {@code targetUuid} (after our own changes). */
    public static List<String> adminHeld(String targetUuid) {
        String k = key(targetUuid);
        List<String> known = ADMIN_HELD.get(k);
        if (known != null) return known;
        // Not something we've granted, but the player's own profile may have it loaded.
        List<Badge> seen = null;
        try {
            seen = CACHE.get(UUID.fromString(dashed(targetUuid)));
        } catch (IllegalArgumentException e) { /* not a uuid */ }
        // When neither source knows the target this returns an empty list; adminKnows tells that
        // apart from holding nothing.
        if (seen == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Badge b : seen) out.add(b.id());
        return out;
    }

    /**
     * Status is set before the request starts and overwritten by the worker. ADMIN_HELD changes
     * only on a 2xx reply.
     */
    public static void grant(String targetUuid, String badge, boolean grant) {
        if (!ready()) { status = "Not signed in"; return; }
        status = (grant ? "Granting " : "Revoking ") + badge + "…";
        run(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("token", CosmeticsSync.token());
                body.addProperty("machine", dev.weldera.aurora.util.MachineId.get());
                body.addProperty("target", targetUuid);
                body.addProperty("badge", badge);
                body.addProperty("grant", grant);
                HttpResponse<String> res = post("/cosmetics/admin/badge", body.toString());
                if (res.statusCode() / 100 != 2) {
                    status = "Badge failed (" + res.statusCode() + ")";
                    return;
                }
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                List<String> held = new ArrayList<>();
                // A reply without "badges" still stores an empty list, which makes adminKnows true
                // for that target.
                if (o.has("badges")) for (var el : o.getAsJsonArray("badges")) held.add(el.getAsString());
                ADMIN_HELD.put(key(targetUuid), List.copyOf(held));
                status = badge + (grant ? " granted" : " revoked");
                // Refetch the target's badges, bypassing the TTL, so their profile
                // agrees with the change right away.
                try { refresh(UUID.fromString(dashed(targetUuid))); }
                catch (IllegalArgumentException ignored) {}
            } catch (Exception e) {
                status = "Could not reach the service";
                Aurora.LOG.debug("Badge grant failed", e);
            }
        });
    }

    /**
     * Key for ADMIN_HELD: dashes dropped and lower-cased, so the dashed, undashed and upper-case
     * forms of one UUID share an entry. Null maps to "".
     */
    private static String key(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Rebuilds the 8-4-4-4-12 form from 32 hex chars, e.g. "0123456789ABCDEF0123456789ABCDEF"
     * becomes "01234567-89ab-cdef-0123-456789abcdef". Any other length returns the input
     * untouched, so UUID.fromString rejects it and callers catch IllegalArgumentException.
     */
    private static String dashed(String uuid) {
        String u = key(uuid);
        if (u.length() != 32) return uuid;
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16)
                + "-" + u.substring(16, 20) + "-" + u.substring(20);
    }

    /**
     * Absent keys and JSON null both read as "".
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * The GET authenticates through CosmeticsSync.bearer, while post carries the token in the JSON
     * body. Requests time out after 15 s; HTTP caps connecting alone at 10 s.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        var req = CosmeticsSync.bearer(HttpRequest.newBuilder(
                        URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(15)).GET()).build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder(URI.create(CosmeticsSync.baseUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * One new daemon thread per task, so an unfinished fetch never keeps the JVM from exiting.
     */
    private static void run(Runnable task) {
        Thread t = new Thread(task, "Aurora-Badges");
        t.setDaemon(true);
        t.start();
    }
}

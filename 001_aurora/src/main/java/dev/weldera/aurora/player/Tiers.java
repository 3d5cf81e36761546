/*
 * Looks up per-player ranking tiers from one of several HTTP ranking services and turns them into
 * short tier strings, icons and glyphs for nameplates. Callers go through tierFor or trFor. A
 * cache miss starts a background fetch for that UUID, and until the response settles it in CACHE,
 * MISSING or RETRY_AFTER the caller gets PENDING or UNRANKED. The active Source is shared static
 * state that picks the request URL, id format, JSON parser and slug and art tables, and changing
 * it wipes every map through clear(). GENERATION, locked around each write, keeps a fetch started
 * before a clear from storing its result.
 */
package dev.weldera.aurora.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.module.modules.NameplatesModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_11719;
import net.minecraft.class_2960;

public final class Tiers {
    private static final String API = "https://mctiers.com/api/v2/profile/";

    private Tiers() {} 

    /**
     * Each ranking service the lookups can target, with the base URL that idFor's player id is
     * appended to.
     */
    public enum Source {
        MCTiers("https://mctiers.com/api/v2/profile/"),
        PvPTiers("https://pvptiers.com/api/profile/"),
        Subtiers("https://subtiers.net/api/profile/"),
        PvPHQ("https://pvphq.com/api/ranked/");

        public final String api;

        Source(String api) {
            this.api = api;
        }
    }

    /**
     * A selectable mode: slug is the service's raw key, which lookups normalise with norm, e.g.
     * "neth_pot" becomes "nethpot"; label is display text.
     */
    public record Mode(String slug, String label) {}

    /**
     * One parsed ranking: tier is a display string such as "HT3"; tr is only filled by parsePvpHq
     * and is -1 otherwise.
     */
    public record Entry(String tier, int tr) {}

    /**
     * Returns the shared static array itself, so callers must not modify it.
     */
    public static Mode[] modesFor(Source src) {
        return switch (src) {
            case MCTiers  -> MCTIERS_MODES;
            case PvPTiers -> PVPTIERS_MODES;
            case Subtiers -> SUBTIERS_MODES;
            case PvPHQ    -> PVPHQ_MODES;
        };
    }

    public static Mode[] modes() {
        return modesFor(source);
    }

    private static final Mode[] MCTIERS_MODES = {
            new Mode("vanilla", "Vanilla"), new Mode("sword", "Sword"), new Mode("axe", "Axe"),
            new Mode("pot", "Pot"), new Mode("nethop", "NethPot"), new Mode("smp", "SMP"),
            new Mode("uhc", "UHC"), new Mode("mace", "Mace"),
    };

    private static final Mode[] PVPTIERS_MODES = {
            new Mode("crystal", "Crystal"), new Mode("sword", "Sword"), new Mode("uhc", "UHC"),
            new Mode("pot", "Pot"), new Mode("neth_pot", "NethPot"), new Mode("smp", "SMP"),
            new Mode("axe", "Axe"), new Mode("mace", "Mace"),
    };

    private static final Mode[] SUBTIERS_MODES = {
            new Mode("minecart", "Minecart"), new Mode("dia_crystal", "DiaCrystal"), new Mode("debuff", "Debuff"),
            new Mode("elytra", "Elytra"), new Mode("speed", "Speed"), new Mode("creeper", "Creeper"),
            new Mode("manhunt", "Manhunt"), new Mode("dia_smp", "DiaSMP"), new Mode("bow", "Bow"),
            new Mode("bed", "Bed"), new Mode("og_vanilla", "OGVanilla"), new Mode("trident", "Trident"),
    };

    /**
     * These slugs are upper case with underscores; norm turns "NETHERITE_POT" into "netheritepot",
     * the key used in PVPHQ_LADDERS and PVPHQ_ART.
     */
    private static final Mode[] PVPHQ_MODES = {
            new Mode("VANILLA", "Vanilla"), new Mode("SWORD", "Sword"), new Mode("AXE", "Axe"),
            new Mode("MACE", "Mace"), new Mode("SPEAR_MACE", "Spear"), new Mode("UHC", "UHC"),
            new Mode("POT", "Pot"), new Mode("NETHERITE_POT", "NethPot"), new Mode("SMP", "SMP"),
            new Mode("DIAMOND_SMP", "DiaSMP"), new Mode("HT_CART", "Cart"),
    };

    /**
     * Volatile because lookups and icon calls read it while setSource may replace it; fetch
     * snapshots it once per request.
     */
    private static volatile Source source = Source.MCTiers;

    public static Source source() {
        return source;
    }

    /**
     * Ignores null and an unchanged source; otherwise every cached result is dropped, since tiers
     * and slugs from one service don't apply to another.
     */
    public static void setSource(Source s) {
        if (s == null || s == source) return;
        source = s;
        clear();
    }

    private static final String AGENT  = "Aurora/1.0 (+https://aurora.example)";

    /**
     * Returned by tierFor while a UUID has neither a cached map nor a 404.
     */
    public static final String PENDING  = "…";

    /**
     * Returned when the lookup settled without an entry for the slug, or when there is no UUID.
     */
    public static final String UNRANKED = "";

    /**
     * One client shared by all fetch threads: 5 s to connect, redirects followed, with a separate
     * 10 s per-request timeout set in fetch.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Per-UUID tier maps keyed by normalised slug; presence means a 2xx body was parsed, even if
     * the map is empty.
     */
    private static final Map<UUID, Map<String, Entry>> CACHE    = new ConcurrentHashMap<>();
    /**
     * Used as sets: INFLIGHT marks a running request, MISSING marks a 404 and stops further
     * requests for that UUID until clear().
     */
    private static final Map<UUID, Boolean>            INFLIGHT = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean>            MISSING  = new ConcurrentHashMap<>();

    /**
     * Epoch millis before which a failed UUID is not refetched; a failure at time t blocks retries
     * until t + 30000.
     */
    private static final Map<UUID, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    private static final long RETRY_BACKOFF_MS = 30_000;

    /**
     * Bumped by clear(); a fetch started before the bump leaves no trace in the maps.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /**
     * Order matters: a mode's index here sets its glyph code point, and all() gives each of these
     * modes the override tier.
     */
    public static final NameplatesModule.Gamemode[] RANKED = {
            NameplatesModule.Gamemode.Vanilla,
            NameplatesModule.Gamemode.Sword,
            NameplatesModule.Gamemode.Axe,
            NameplatesModule.Gamemode.Pot,
            NameplatesModule.Gamemode.NethPot,
            NameplatesModule.Gamemode.SMP,
            NameplatesModule.Gamemode.UHC,
            NameplatesModule.Gamemode.Mace,
    };

    /**
     * Lower-case in-game name to forced tier per mode, checked before any cache or network lookup.
     */
    private static final Map<String, Map<NameplatesModule.Gamemode, String>> OVERRIDES = buildOverrides();

    private static Map<String, Map<NameplatesModule.Gamemode, String>> buildOverrides() {
        Map<String, Map<NameplatesModule.Gamemode, String>> m = new HashMap<>();
        all(m, "sampleplayer", "HT1");
        return m;
    }

    /**
     * Gives one name the same tier in every RANKED mode; the key must already be lower case
     * because override lowercases its input before the lookup.
     */
    private static void all(Map<String, Map<NameplatesModule.Gamemode, String>> m, String ign, String tier) {
        Map<NameplatesModule.Gamemode, String> modes = new EnumMap<>(NameplatesModule.Gamemode.class);
        for (NameplatesModule.Gamemode g : RANKED) modes.put(g, tier);
        m.put(ign, modes);
    }

    /**
     * Null when there is no name or no override, which lets the normal lookup run.
     */
    private static String override(String ign, NameplatesModule.Gamemode mode) {
        if (ign == null || OVERRIDES.isEmpty()) return null;
        Map<NameplatesModule.Gamemode, String> m = OVERRIDES.get(ign.toLowerCase(Locale.ROOT));
        return m == null ? null : m.get(mode);
    }

    public static String tierFor(UUID uuid, String slug) {
        Entry e = entryFor(uuid, slug);
        // Because a backoff leaves both CACHE and MISSING empty, a failed UUID also reads as
        // PENDING; failedFor tells the two apart.
        return e == null ? (pendingFor(uuid) ? PENDING : UNRANKED) : e.tier();
    }

    /**
     * -1 covers no entry, pending or failed lookups, and entries whose service sent no tr.
     */
    public static int trFor(UUID uuid, String slug) {
        Entry e = entryFor(uuid, slug);
        return e == null ? -1 : e.tr();
    }

    /**
     * A cached map answers directly; a known 404 or an unexpired backoff answers null without
     * network; anything else starts fetch and still answers null, so the first call for a player
     * never has data. Repeated calls while a request runs are absorbed by fetch's INFLIGHT check.
     */
    private static Entry entryFor(UUID uuid, String slug) {
        if (uuid == null || slug == null) return null;
        Map<String, Entry> tiers = CACHE.get(uuid);
        if (tiers != null) return tiers.get(norm(slug));
        if (MISSING.containsKey(uuid)) return null;
        Long after = RETRY_AFTER.get(uuid);
        if (after != null && System.currentTimeMillis() < after) return null;
        fetch(uuid);
        return null;
    }

    /**
     * True only inside the 30 s window after a non-2xx, non-404 status or an exception.
     */
    public static boolean failedFor(UUID uuid) {
        Long after = uuid == null ? null : RETRY_AFTER.get(uuid);
        return after != null && System.currentTimeMillis() < after;
    }

    private static boolean pendingFor(UUID uuid) {
        return uuid != null && !CACHE.containsKey(uuid) && !MISSING.containsKey(uuid);
    }

    /**
     * Overrides win even without a UUID; otherwise the mode becomes the active source's slug, e.g.
     * NethPot under PvPHQ gives "netheritepot".
     */
    public static String tierFor(UUID uuid, String ign, NameplatesModule.Gamemode mode) {
        String forced = override(ign, mode);
        if (forced != null) return forced;
        if (uuid == null) return UNRANKED;
        return tierFor(uuid, slugFor(source, mode));
    }

    /**
     * True once a response settled the UUID either way; a backoff does not count.
     */
    public static boolean isResolved(UUID uuid) {
        return uuid != null && (CACHE.containsKey(uuid) || MISSING.containsKey(uuid));
    }

    private static void fetch(UUID uuid) {
        // At most one request per UUID: concurrent callers return early here, and the finally
        // block releases the slot whatever the outcome, unless clear() already did.
        if (INFLIGHT.putIfAbsent(uuid, Boolean.TRUE) != null) return;
        // Snapshots taken before the thread starts: gen lets every write below be dropped if
        // clear() runs meanwhile, and src keeps URL, id format and parser on one source even if
        // setSource changes it mid-request.
        final int gen = GENERATION.get();
        final Source src = source;
        // One new thread per request, so the blocking HTTP.send never stalls the caller.
        Thread t = new Thread(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(src.api + idFor(src, uuid)))
                        .header("User-Agent", AGENT)
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();

                HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());

                // The generation check and the map writes hold the lock clear() takes, so a clear
                // can't fall between them.
                synchronized (GENERATION) {
                    if (gen != GENERATION.get()) return;
                    // 404 is kept until clear(); other non-2xx codes, e.g. 503 where 503 / 100 is
                    // 5, back off for 30 s; 2xx stores parsed data and drops any old backoff.
                    if (res.statusCode() == 404) {
                        MISSING.put(uuid, Boolean.TRUE);
                    } else if (res.statusCode() / 100 != 2) {
                        backOff(uuid);
                    } else {
                        // A malformed body makes the parser throw out of this block into the catch
                        // below, which backs off instead of caching.
                        CACHE.put(uuid, src == Source.PvPHQ ? parsePvpHq(res.body()) : parse(res.body()));
                        RETRY_AFTER.remove(uuid);
                    }
                }
            } catch (Exception ignored) {
                // Network errors, timeouts, interruption and parse failures all get the same 30 s
                // backoff.
                synchronized (GENERATION) {
                    if (gen == GENERATION.get()) backOff(uuid);
                }
            } finally {
                // After a clear this removal is skipped so it can't delete the INFLIGHT slot of a
                // newer request for the same UUID.
                synchronized (GENERATION) {
                    if (gen == GENERATION.get()) INFLIGHT.remove(uuid);
                }
            }
        }, "aurora-tiers");
        // Daemon, so a pending request doesn't keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads rankings.<slug> objects with tier, pos, retired, peak_tier and peak_pos. A non-object
     * root throws to fetch; a malformed single entry is skipped without losing the rest.
     */
    private static Map<String, Entry> parse(String body) {
        Map<String, Entry> out = new HashMap<>();
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        if (!root.has("rankings") || !root.get("rankings").isJsonObject()) return out;
        JsonObject rankings = root.getAsJsonObject("rankings");
        for (String slug : rankings.keySet()) {
            if (!rankings.get(slug).isJsonObject()) continue;
            JsonObject o = rankings.getAsJsonObject(slug);
            if (!o.has("tier")) continue;
            try {
                boolean retired = o.has("retired") && o.get("retired").getAsBoolean();
                int tier = o.get("tier").getAsInt();
                int pos = o.has("pos") ? o.get("pos").getAsInt() : 0;
                // A retired entry shows its peak only when peak_tier is present and non-null;
                // peak_pos is used only alongside it.
                if (retired && has(o, "peak_tier")) {
                    tier = o.get("peak_tier").getAsInt();
                    if (has(o, "peak_pos"))
                        pos = o.get("peak_pos").getAsInt();
                }
                // R for retired, H when pos is 0 and L otherwise, then T and the number: tier 2
                // with pos 0 gives "HT2"; retired with peak_tier 1 and peak_pos 1 gives "RLT1".
                out.put(norm(slug), new Entry((retired ? "R" : "") + (pos == 0 ? "H" : "L") + "T" + tier, -1));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Unlike JsonObject.has alone, treats an explicit JSON null as absent.
     */
    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static final Map<String, NameplatesModule.Gamemode> SLUGS = buildSlugs();

    /**
     * The two sources in the first case take the 32-character UUID with dashes removed; the rest
     * take the standard 36-character form.
     */
    private static String idFor(Source src, UUID uuid) {
        return switch (src) {
            case PvPTiers, Subtiers -> uuid.toString().replace("-", "");
            default -> uuid.toString();
        };
    }

    /**
     * Slug-to-mode table per source; a mode not listed falls back to SLUGS through slugOf.
     */
    private static Map<String, NameplatesModule.Gamemode> slugsFor(Source src) {
        return switch (src) {
            case PvPTiers -> PVPTIERS_SLUGS;
            case Subtiers -> SUBTIERS_SLUGS;
            case PvPHQ -> PVPHQ_LADDERS;
            default -> SLUGS;
        };
    }

    /**
     * Keys are normalised, so "neth_pot" from the mode list matches "nethpot"; "crystal" is filed
     * under Vanilla.
     */
    private static final Map<String, NameplatesModule.Gamemode> PVPTIERS_SLUGS = Map.of(
            "crystal", NameplatesModule.Gamemode.Vanilla,
            "sword", NameplatesModule.Gamemode.Sword,
            "uhc", NameplatesModule.Gamemode.UHC,
            "pot", NameplatesModule.Gamemode.Pot,
            "nethpot", NameplatesModule.Gamemode.NethPot,
            "smp", NameplatesModule.Gamemode.SMP,
            "axe", NameplatesModule.Gamemode.Axe,
            "mace", NameplatesModule.Gamemode.Mace);

    /**
     * Only these two modes map onto Gamemode values; slugFor sends other modes to slugOf.
     */
    private static final Map<String, NameplatesModule.Gamemode> SUBTIERS_SLUGS = Map.of(
            "elytra", NameplatesModule.Gamemode.Elytra,
            "diasmp", NameplatesModule.Gamemode.DiaSMP);

    /**
     * Reads data.<key> objects and takes grantedTier as the tier string unchanged. Unlike parse, a
     * non-object root gives an empty map instead of throwing; entries lacking a non-null
     * grantedTier are skipped.
     */
    private static Map<String, Entry> parsePvpHq(String body) {
        Map<String, Entry> out = new HashMap<>();
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) return out;
        JsonObject root = parsed.getAsJsonObject();
        if (!root.has("data") || !root.get("data").isJsonObject()) return out;
        JsonObject data = root.getAsJsonObject("data");
        for (String key : data.keySet()) {
            if (!data.get(key).isJsonObject()) continue;
            JsonObject o = data.getAsJsonObject(key);
            if (!has(o, "grantedTier")) continue;
            try {
                int tr = has(o, "tr") ? o.get("tr").getAsInt() : -1;
                out.put(norm(key), new Entry(o.get("grantedTier").getAsString(), tr));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static final Map<String, NameplatesModule.Gamemode> PVPHQ_LADDERS = Map.of(
            "vanilla", NameplatesModule.Gamemode.Vanilla,
            "sword", NameplatesModule.Gamemode.Sword,
            "axe", NameplatesModule.Gamemode.Axe,
            "mace", NameplatesModule.Gamemode.Mace,
            "uhc", NameplatesModule.Gamemode.UHC,
            "pot", NameplatesModule.Gamemode.Pot,
            "netheritepot", NameplatesModule.Gamemode.NethPot,
            "smp", NameplatesModule.Gamemode.SMP,
            "diamondsmp", NameplatesModule.Gamemode.DiaSMP);

    /**
     * Default slug table: its keys are also the texture names icon uses, and slugOf searches it in
     * reverse.
     */
    private static Map<String, NameplatesModule.Gamemode> buildSlugs() {
        Map<String, NameplatesModule.Gamemode> m = new HashMap<>();
        m.put("vanilla", NameplatesModule.Gamemode.Vanilla);
        m.put("uhc", NameplatesModule.Gamemode.UHC);
        m.put("pot", NameplatesModule.Gamemode.Pot);
        m.put("nethop", NameplatesModule.Gamemode.NethPot);
        m.put("smp", NameplatesModule.Gamemode.SMP);
        m.put("sword", NameplatesModule.Gamemode.Sword);
        m.put("axe", NameplatesModule.Gamemode.Axe);
        m.put("mace", NameplatesModule.Gamemode.Mace);
        return m;
    }

    /**
     * Normalised slug to an item texture name for modes without dedicated art.
     */
    private static final java.util.Map<String, String> FALLBACK_ITEMS = java.util.Map.ofEntries(
            java.util.Map.entry("crystal", "end_crystal"),
            java.util.Map.entry("spearmace", "mace"),
            java.util.Map.entry("htcart", "minecart"),
            java.util.Map.entry("minecart", "minecart"),
            java.util.Map.entry("diacrystal", "end_crystal"),
            java.util.Map.entry("diamondvanilla", "end_crystal"),
            java.util.Map.entry("debuff", "splash_potion"),
            java.util.Map.entry("elytra", "elytra"),
            java.util.Map.entry("speed", "sugar"),
            java.util.Map.entry("creeper", "creeper_head"),
            java.util.Map.entry("manhunt", "compass"),
            java.util.Map.entry("diasmp", "diamond_chestplate"),
            java.util.Map.entry("diamondsmp", "diamond_chestplate"),
            java.util.Map.entry("bow", "bow"),
            java.util.Map.entry("bed", "red_bed"),
            java.util.Map.entry("ogvanilla", "end_crystal"),
            java.util.Map.entry("trident", "trident"));

    /**
     * Null for slugs not in the table; norm lets "SPEAR_MACE" and "spear-mace" both find
     * "spearmace".
     */
    public static class_2960 fallbackIcon(String slug) {
        String item = FALLBACK_ITEMS.get(norm(slug));
        return item == null ? null : class_2960.method_60656("textures/item/" + item + ".png");
    }

    /**
     * Source-specific art is tried first while Subtiers or PvPHQ is active; otherwise, or on a
     * miss, the generic art through artFor is used, and null comes back if that also fails.
     */
    public static class_2960 iconFor(String slug) {
        if (source == Source.Subtiers) {
            String f = SUBTIERS_ART.get(norm(slug));
            if (f != null) return class_2960.method_60655("aurora", "textures/subtiers/" + f + ".png");
        }
        if (source == Source.PvPHQ) {
            String f = PVPHQ_ART.get(norm(slug));
            if (f != null) return class_2960.method_60655("aurora", "textures/pvphq/" + f + ".png");
        }
        NameplatesModule.Gamemode g = artFor(slug);
        return g == null ? null : icon(g);
    }

    /**
     * The texture name is the SLUGS key, so NethPot loads "textures/mctiers/nethop.png".
     */
    public static class_2960 icon(NameplatesModule.Gamemode g) {
        String slug = slugOf(g);
        return slug == null ? null : class_2960.method_60655("aurora", "textures/mctiers/" + slug + ".png");
    }

    private static final java.util.Map<String, String> PVPHQ_ART = java.util.Map.ofEntries(
            java.util.Map.entry("vanilla", "crystal"),
            java.util.Map.entry("sword", "sword"),
            java.util.Map.entry("axe", "axe"),
            java.util.Map.entry("mace", "mace"),
            java.util.Map.entry("spearmace", "spear"),
            java.util.Map.entry("uhc", "uhc"),
            java.util.Map.entry("pot", "pot"),
            java.util.Map.entry("netheritepot", "nethpot"),
            java.util.Map.entry("smp", "smp"),
            java.util.Map.entry("diamondsmp", "diasmp"),
            java.util.Map.entry("htcart", "cart"));

    private static final java.util.Map<String, String> SUBTIERS_ART = java.util.Map.ofEntries(
            java.util.Map.entry("minecart", "minecart"),
            java.util.Map.entry("diacrystal", "diamond_vanilla"),
            java.util.Map.entry("debuff", "debuff"),
            java.util.Map.entry("elytra", "elytra"),
            java.util.Map.entry("speed", "speed"),
            java.util.Map.entry("creeper", "creeper"),
            java.util.Map.entry("manhunt", "manhunt"),
            java.util.Map.entry("diasmp", "diamond_smp"),
            java.util.Map.entry("bow", "bow"),
            java.util.Map.entry("bed", "bed"),
            java.util.Map.entry("ogvanilla", "og_vanilla"),
            java.util.Map.entry("trident", "trident"));

    /**
     * Maps alternate spellings onto SLUGS keys: "crystal" to Vanilla and "nethpot" to "nethop", so
     * "neth_pot" resolves to NethPot.
     */
    private static NameplatesModule.Gamemode artFor(String slug) {
        String k = norm(slug);
        if (k.equals("crystal")) k = "vanilla";
        else if (k.equals("nethpot")) k = "nethop";
        return SLUGS.get(k);
    }

    /**
     * Linear reverse lookup; correct only while each Gamemode appears at most once in SLUGS,
     * otherwise HashMap order would decide.
     */
    public static String slugOf(NameplatesModule.Gamemode g) {
        for (var e : SLUGS.entrySet())
            if (e.getValue() == g)
                return e.getKey();
        return null;
    }

    /**
     * Prefers the source's own slug and falls back to the default one, e.g. Sword under Subtiers
     * yields "sword".
     */
    private static String slugFor(Source src, NameplatesModule.Gamemode g) {
        for (var e : slugsFor(src).entrySet())
            if (e.getValue() == g)
                return e.getKey();
        return slugOf(g);
    }

    public static String glyphFor(String slug) {
        NameplatesModule.Gamemode g = artFor(slug);
        return g == null ? null : glyph(g);
    }

    // One private-use character per ranked mode, rendered with ICON_FONT.
    public static String glyph(NameplatesModule.Gamemode g) {
        // Code point is 0xE7A1 plus the RANKED index: Vanilla gives 0xE7A1, Mace at index 7 gives
        // 0xE7A8; modes outside RANKED get null.
        int i = indexOf(g);
        return i < 0 ? null : String.valueOf((char) (0xE7A1 + i));
    }

    public static final class_11719 ICON_FONT = new class_11719.class_11721(
            class_2960.method_60655("aurora", "icons"));

    private static int indexOf(NameplatesModule.Gamemode g) {
        for (int i = 0; i < RANKED.length; i++)
            if (RANKED[i] == g)
                return i;
        return -1;
    }

    /**
     * Lower-cases with the root locale and drops everything outside a-z and 0-9, so
     * "NETHERITE_POT" becomes "netheritepot"; a null argument throws.
     */
    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static void backOff(UUID uuid) {
        RETRY_AFTER.put(uuid, System.currentTimeMillis() + RETRY_BACKOFF_MS);
    }

    /**
     * Resets all maps and bumps GENERATION under one lock, so fetches already running discard
     * their results and the next lookups start over.
     */
    public static void clear() {
        synchronized (GENERATION) {
            GENERATION.incrementAndGet();
            CACHE.clear();
            MISSING.clear();
            // Clearing INFLIGHT lets a new fetch start at once even while an older one is still
            // running.
            INFLIGHT.clear();
            RETRY_AFTER.clear();
        }
    }
}

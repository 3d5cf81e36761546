package dev.weldera.aurora.cosmetics;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cosmetic state: this client's own equipped cosmetics, remote players' equipped cosmetics
 * as string ids, and the admin moderation state.
 */
public final class Cosmetics {
    private Cosmetics() {
    }

    // ── "Show other players' cosmetics" toggle ──
    private static volatile boolean showOthers = true;

    public static boolean showOthers() {
        return showOthers;
    }

    public static void setShowOthers(boolean s) {
        showOthers = s;
    }

    // ── capes ──
    private static final Map<UUID, String> CAPES = new ConcurrentHashMap<>();
    /**
     * Own ids default to "" and setters map null to "", so the own getters never return null.
     */
    private static volatile String ownKillEffect = "";

    public static String getOwnKillEffect() {
        return ownKillEffect;
    }

    public static void setOwnKillEffect(String id) {
        ownKillEffect = id == null ? "" : id;
    }

    private static final Map<UUID, String> KILL_FX = new ConcurrentHashMap<>();

    // ── kill effects ──
    public static String killEffectFor(UUID player, boolean isSelf) {
        if (isSelf)
            return ownKillEffect;
        // Hidden or unknown players give "" here. wingsFor, hatFor, petFor, emoteFor and capeFor
        // give null instead, so callers must test the matching sentinel.
        if (!showOthers)
            return "";
        return KILL_FX.getOrDefault(player, "");
    }

    /** Store a player's equipped kill effect; null or empty clears it. */
    public static void setRemoteKillEffect(UUID player, String id) {
        if (player == null)
            return;
        if (id == null || id.isEmpty())
            KILL_FX.remove(player);
        else
            KILL_FX.put(player, id);
    }

    private static volatile String ownChatTag = "";
    private static final Map<UUID, String> CHAT_TAGS = new ConcurrentHashMap<>();

    /** This client's own equipped chat tag id (always shown to self, even if "hide others" is on). */
    public static String getOwnChatTag() {
        return ownChatTag;
    }

    public static void setOwnChatTag(String name) {
        ownChatTag = name == null ? "" : name;
    }

    // ── chat tags ──
    /** A player's CHAT TAG name, or "" for none. */
    public static String chatTagFor(UUID player, boolean isSelf) {
        if (isSelf)
            return ownChatTag;
        if (!showOthers)
            return "";
        return CHAT_TAGS.getOrDefault(player, "");
    }

    public static void setRemoteChatTag(UUID player, String name) {
        if (player == null)
            return;
        if (name == null || name.isEmpty())
            CHAT_TAGS.remove(player);
        else
            CHAT_TAGS.put(player, name);
    }

    // Equipped mace-effect id ("" = none).
    private static volatile String ownMaceEffect = "";

    public static String getOwnMaceEffect() {
        return ownMaceEffect;
    }

    public static void setOwnMaceEffect(String id) {
        ownMaceEffect = id == null ? "" : id;
    }

    // ── movement trails ──
    private static volatile String ownTrail = "";
    private static final Map<UUID, String> TRAILS = new ConcurrentHashMap<>();

    public static String getOwnTrail() {
        return ownTrail;
    }

    public static void setOwnTrail(String id) {
        ownTrail = id == null ? "" : id;
    }

    /** A player's equipped trail id ("" for none). Self is always shown; others obey {@link #showOthers}. */
    public static String trailFor(UUID player, boolean isSelf) {
        if (isSelf)
            return ownTrail;
        if (!showOthers)
            return "";
        return TRAILS.getOrDefault(player, "");
    }

    public static void setRemoteTrail(UUID player, String id) {
        if (player == null)
            return;
        if (id == null || id.isEmpty())
            TRAILS.remove(player);
        else
            TRAILS.put(player, id);
    }

    // ── wings ──
    private static final Map<UUID, String> WINGS = new ConcurrentHashMap<>();
    private static volatile String ownWings = "";

    public static String getOwnWings() {
        return ownWings;
    }

    public static void setOwnWings(String id) {
        ownWings = id == null ? "" : id;
    }

    /** A player's equipped wing style id, or null for none. */
    public static String wingsFor(UUID player) {
        var mc = net.minecraft.class_310.method_1551();
        // Self is matched against the local player's uuid. With no local player, every uuid goes
        // to the remote map.
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(player))
            return ownWings; // your own wings always show on you
        if (!showOthers)
            return null;
        return WINGS.get(player);
    }

    public static void setRemoteWings(UUID player, String id) {
        if (player == null)
            return;
        // isBlank here clears on a whitespace-only id, where the kill effect, chat tag and trail
        // setters test isEmpty and would store it.
        if (id == null || id.isBlank())
            WINGS.remove(player);
        else
            WINGS.put(player, id);
    }

    // ── hats ──
    private static final Map<UUID, String> HATS = new ConcurrentHashMap<>();
    private static volatile String ownHat = "";

    public static String getOwnHat() {
        return ownHat;
    }

    public static void setOwnHat(String id) {
        ownHat = id == null ? "" : id;
    }

    /** A player's equipped hat id, or null for none. */
    public static String hatFor(UUID player) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(player))
            return ownHat; // your own hat always shows on you
        if (!showOthers)
            return null;
        return HATS.get(player);
    }

    public static void setRemoteHat(UUID player, String id) {
        if (player == null)
            return;
        if (id == null || id.isBlank())
            HATS.remove(player);
        else
            HATS.put(player, id);
    }

    // ── pets ──
    // Own pet always shows on you whenever one is equipped; others follow "show other
    // players" like the other cosmetics.
    private static final Map<UUID, String> PETS = new ConcurrentHashMap<>();
    private static volatile String ownPet = "";

    public static String getOwnPet() {
        return ownPet;
    }

    public static void setOwnPet(String id) {
        ownPet = id == null ? "" : id;
    }

    /**
     * A player's equipped PET id, or null.
     */
    public static String petFor(UUID player) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(player))
            return ownPet;
        if (!showOthers)
            return null;
        return PETS.get(player);
    }

    public static void setRemotePet(UUID player, String id) {
        if (player == null)
            return;
        if (id == null || id.isBlank())
            PETS.remove(player);
        else
            PETS.put(player, id);
    }

    // ── cosmetic availability — which item ids are disabled per category ──
    // Nested map: category -> disabled ids.
    private static volatile Map<String, Set<String>> DISABLED = Map.of();
    private static volatile boolean adminCapable;

    public static boolean isAdminCapable() {
        return adminCapable;
    }

    public static void setAdminCapable(boolean b) {
        adminCapable = b;
    }

    /**
     * Replace the disabled set.
     */
    public static void setDisabled(java.util.Map<String, java.util.Set<String>> d) {
        // The map is stored as given, not copied here; null becomes an empty immutable map.
        DISABLED = d == null ? java.util.Map.of() : d;
    }

    // ── cosmetic locks + wardrobe wheel ──
    // category -> locked design ids.
    private static volatile Map<String, java.util.Set<String>> LOCKED = java.util.Map.of();
    /**
     * Number of slots in the wardrobe wheel ({@link #WHEEL}).
     */
    public static final int WHEEL_SLOTS = 8;

    /**
     * Replace the locked set.
     */
    public static void setLocked(java.util.Map<String, java.util.Set<String>> l) {
        LOCKED = l == null ? java.util.Map.of() : l;
    }

    /**
     * Is this cosmetic offered to this player? Admins are offered everything; a disabled cosmetic is
     * offered only if it is also locked; anything else is offered.
     */
    public static boolean offered(String category, String id) {
        if (isAdmin()) {
            return true;
        } // admin sees/equips EVERYTHING
        var dis = DISABLED.get(category);
        if (dis != null && dis.contains(id)) {
            // Admins returned above, so this is just the lock lookup. A disabled id that is also
            // locked is offered; a disabled-only id is not.
            return locked(category, id);
        }
        return true;
    }

    // ── wardrobe wheel + admin moderation state ──
    // The wardrobe wheel: WHEEL_SLOTS cosmetic ids (one per slot, "" = empty).
    private static final String[] WHEEL = new String[WHEEL_SLOTS];
    // admin -> bypasses offered()/locked().
    private static volatile boolean admin;
    private static volatile boolean creator;

    /**
     * An out-of-range index or an unset slot reads as "" rather than throwing.
     */
    public static String wheelSlot(int i) {
        return (i >= 0 && i < WHEEL_SLOTS && WHEEL[i] != null) ? WHEEL[i] : "";
    }

    public static void setWheelSlot(int i, String id) {
        // Writes outside 0..WHEEL_SLOTS-1 are ignored.
        if (i >= 0 && i < WHEEL_SLOTS) {
            WHEEL[i] = id == null ? "" : id;
        }
    }

    /**
     * Is this cosmetic locked for this player? Never for admins.
     */
    public static boolean locked(String category, String id) {
        if (admin) {
            return false;
        }
        var l = LOCKED.get(category);
        return l != null && l.contains(id);
    }

    public static boolean isAdmin() {
        return admin;
    }

    public static void setAdmin(boolean a) {
        admin = a;
    }

    public static boolean isCreator() {
        return creator;
    }

    public static void setCreator(boolean c) {
        creator = c;
    }

    // ── raw manifest state (admin UI) ──
    // The raw disabled / locked lists as shown and edited by the admin manifest. Concurrent maps, like the
    // other shared state above.
    private static final Map<String, java.util.Set<String>> RAW_DISABLED = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, java.util.Set<String>> RAW_LOCKED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Replace the RAW manifest state.
     */
    public static void setAdminManifest(java.util.Map<String, java.util.Set<String>> d,
                                        java.util.Map<String, java.util.Set<String>> l) {
        // Both maps are emptied before refilling. Each set is copied into a concurrent set, so
        // later adminSet edits do not reach the caller's maps.
        RAW_DISABLED.clear();
        RAW_LOCKED.clear();
        if (d != null) {
            d.forEach((k, v) -> {
                var s = java.util.concurrent.ConcurrentHashMap.<String>newKeySet();
                s.addAll(v);
                RAW_DISABLED.put(k, s);
            });
        }
        if (l != null) {
            l.forEach((k, v) -> {
                var s = java.util.concurrent.ConcurrentHashMap.<String>newKeySet();
                s.addAll(v);
                RAW_LOCKED.put(k, s);
            });
        }
    }

    /**
     * Live raw DISABLED map (category -> ids). Read-only-ish; mutate via {@link #adminCycle}.
     */
    public static Map<String, Set<String>> rawDisabled() {
        // The live map is returned, so holders see later adminSet changes.
        return RAW_DISABLED;
    }

    public static Map<String, Set<String>> rawLocked() {
        return RAW_LOCKED;
    }

    /**
     * Tri-state reading of a cosmetic: 0 = AVAILABLE, 1 = LOCKED, 2 = DISABLED.
     */
    public static int adminStateOf(String category, String id) {
        // Disabled is checked first, so an id present in both raw maps reads as 2.
        var d = RAW_DISABLED.get(category);
        if (d != null && d.contains(id)) {
            return 2;
        }
        var l = RAW_LOCKED.get(category);
        return (l != null && l.contains(id)) ? 1 : 0;
    }

    /**
     * Cycle a cosmetic available to locked to disabled to available, returns the NEW state (0/1/2).
     */
    public static int adminCycle(String category, String id) {
        // Steps 0 to 1, 1 to 2, and 2 back to 0.
        return adminSet(category, id, (adminStateOf(category, id) + 1) % 3);
    }

    /**
     * Set a cosmetic to an EXACT state (0 = available, 1 = locked, 2 = disabled); returns that state.
     */
    public static int adminSet(String category, String id, int state) {
        // Clearing both first keeps an id in at most one raw set. computeIfAbsent also makes the
        // get() calls below non-null. Any state other than 1 or 2 leaves the id available, yet is
        // returned as given.
        RAW_DISABLED.computeIfAbsent(category, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                .remove(id);
        RAW_LOCKED.computeIfAbsent(category, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                .remove(id);
        if (state == 1) {
            RAW_LOCKED.get(category).add(id);
        }
        if (state == 2) {
            RAW_DISABLED.get(category).add(id);
        }
        return state;
    }

    /**
     * All flagged ids in a category (union of disabled + locked), built from the raw manifest.
     */
    public static java.util.Set<String> adminFlagged(String category) {
        // A fresh set on each call, so callers may change it freely.
        java.util.Set<String> out = new java.util.HashSet<>();
        var d = RAW_DISABLED.get(category);
        var l = RAW_LOCKED.get(category);
        if (d != null) {
            out.addAll(d);
        }
        if (l != null) {
            out.addAll(l);
        }
        return out;
    }

    // Equipped emote id ("" = none) and other players' emotes.
    private static final Map<UUID, String> EMOTES = new ConcurrentHashMap<>();
    private static volatile String ownEmote = "";

    public static String getOwnEmote() {
        return ownEmote;
    }

    public static void setOwnEmote(String id) {
        ownEmote = id == null ? "" : id;
    }

    /**
     * A player's equipped emote id, or null.
     */
    public static String emoteFor(UUID player) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5667().equals(player))
            return ownEmote;
        if (!showOthers)
            return null;
        return EMOTES.get(player);
    }

    public static void setRemoteEmote(UUID player, String id) {
        if (player == null)
            return;
        if (id == null || id.isBlank())
            EMOTES.remove(player);
        else
            EMOTES.put(player, id);
    }

    // ── stats — playtime + online-for (current session) ──
    private static final Map<UUID, Long> PLAYTIME = new ConcurrentHashMap<>();
    /**
     * Playtime in seconds for a player (0 if unknown).
     */
    public static long playtimeFor(UUID player) {
        return player == null ? 0L : PLAYTIME.getOrDefault(player, 0L);
    }

    // seconds THIS session so far.
    private static final Map<UUID, Long> ONLINE_FOR = new ConcurrentHashMap<>();

    /**
     * Seconds the player has been online THIS session (0 if unknown).
     */
    public static long onlineForOf(UUID player) {
        return player == null ? 0L : ONLINE_FOR.getOrDefault(player, 0L);
    }

    public static void setRemoteOnlineFor(UUID player, long seconds) {
        if (player == null)
            return;
        // Zero or negative removes the entry, which then reads back as 0, the same as unknown. The
        // first-seen, friends and playtime setters follow the same rule.
        if (seconds <= 0)
            ONLINE_FOR.remove(player);
        else
            ONLINE_FOR.put(player, seconds);
    }

    private static final Map<UUID, Long> FIRST_SEEN = new ConcurrentHashMap<>();

    /**
     * Epoch second the player was first seen (0 if unknown).
     */
    public static long firstSeenOf(UUID player) {
        return player == null ? 0L : FIRST_SEEN.getOrDefault(player, 0L);
    }

    public static void setRemoteFirstSeen(UUID player, long epoch) {
        if (player == null)
            return;
        if (epoch <= 0)
            FIRST_SEEN.remove(player);
        else
            FIRST_SEEN.put(player, epoch);
    }

    private static final Map<UUID, Integer> FRIENDS = new ConcurrentHashMap<>();

    /**
     * How many friends this player has.
     */
    public static int friendsOf(UUID player) {
        return player == null ? 0 : FRIENDS.getOrDefault(player, 0);
    }

    public static void setRemoteFriends(UUID player, int count) {
        if (player == null)
            return;
        if (count <= 0)
            FRIENDS.remove(player);
        else
            FRIENDS.put(player, count);
    }

    public static void setRemotePlaytime(UUID player, long seconds) {
        if (player == null)
            return;
        if (seconds <= 0)
            PLAYTIME.remove(player);
        else
            PLAYTIME.put(player, seconds);
    }

    // ── custom capes ──
    // Which players use Aurora, and this client's own cape: the bare cape NAME and its texture URL.
    private static final Map<UUID, Boolean> USERS = new ConcurrentHashMap<>();
    /**
     * Sentinel value for "no cape".
     */
    public static final String NO_CAPE = "-none-";
    private static volatile String ownCape = "";
    private static volatile String ownCapeUrl = "";

    public static String getOwnCape() {
        return ownCape;
    }

    public static String getOwnCapeUrl() {
        return ownCapeUrl;
    }

    public static void setOwnCapeUrl(String url) {
        ownCapeUrl = url == null ? "" : url;
        // Records the pair only when both are non-blank. A blank URL leaves any earlier CAPE_IDS
        // entry for this cape in place.
        if (!ownCape.isBlank() && !ownCapeUrl.isBlank()) {
            CAPE_IDS.put(ownCape, ownCapeUrl);
        }
    }

    // ── named cape URLs ──
    // name → texture URL for every cape we know how to fetch.
    private static final Map<String, String> CAPE_IDS = new ConcurrentHashMap<>();

    /**
     * Register a cape's fetch URL by name.
     */
    public static void setCapeId(String name, String id) {
        if (name == null || name.isBlank() || id == null || id.isBlank())
            return;
        CAPE_IDS.put(name, id);
        // Names are matched by exact string, unsanitised.
        if (name.equals(ownCape))
            ownCapeUrl = id; // keep the wardrobe-selected one current
    }

    /**
     * Every registered cape name → URL.
     */
    public static java.util.Map<String, String> capeIds() {
        return CAPE_IDS;
    }

    /**
     * Drop a cape's URL.
     */
    public static void forgetCapeId(String name) {
        if (name == null || name.isBlank())
            return;
        CAPE_IDS.remove(name);
        if (name.equals(ownCape))
            ownCapeUrl = "";
    }

    public static void setOwnCape(String name) {
        ownCape = name == null ? "" : name;
        // The URL always follows the name; a name with no registered URL gets "".
        ownCapeUrl = CAPE_IDS.getOrDefault(ownCape, "");
    }

    public static void setRemote(UUID player, String capeUrl, boolean usesAuroraRenderer) {
        if (player == null)
            return;
        // The cape and the Aurora-user flag are set independently, so a player can be a user with
        // no cape.
        if (capeUrl == null || capeUrl.isBlank())
            CAPES.remove(player);
        else
            CAPES.put(player, capeUrl);
        if (usesAuroraRenderer)
            USERS.put(player, true);
        else
            USERS.remove(player);
    }

    /**
     * Drop remote-player state.
     */
    public static void clearRemote() {
        // Own cosmetics, the cape name-to-URL registry and admin state are kept.
        MaceEffects.clearRemote();
        PLAYTIME.clear();
        ONLINE_FOR.clear();
        CAPES.clear();
        WINGS.clear();
        HATS.clear();
        TRAILS.clear();
        KILL_FX.clear();
        CHAT_TAGS.clear();
        PETS.clear();
        EMOTES.clear();
        FIRST_SEEN.clear();
        FRIENDS.clear();
        USERS.clear();
    }

    /**
     * Returns the cape to render for a player, or null if none. Others are hidden while the
     * "show other players' cosmetics" toggle is off.
     */
    public static String capeFor(UUID player, boolean isSelf) {
        // Self returns ownCape even when it is "", so a self lookup never gives null.
        if (isSelf)
            return ownCape;
        if (!showOthers)
            return null;
        return CAPES.get(player);
    }

    /**
     * Is this player known to use Aurora (or is it this client)?
     */
    public static boolean isAuroraUser(UUID player, boolean isSelf) {
        // Self is always a user, whatever USERS holds.
        return isSelf || USERS.containsKey(player);
    }
}

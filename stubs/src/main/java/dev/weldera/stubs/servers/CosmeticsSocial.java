// Stand-in for cosmetics.example's social calls (see CosmeticsHost): all under /cosmetics/social/.
package dev.weldera.stubs.servers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.weldera.stubs.servers.CosmeticsHost.Player;
import dev.weldera.stubs.servers.CosmeticsHost.Reply;
import dev.weldera.stubs.servers.CosmeticsHost.Request;

/**
 * Friends and requests, direct messages, mutual friends and badges, with the admin badge grant;
 * stories and memories are in {@link CosmeticsStories}. Messages take one rising id across every
 * conversation, so one cursor serves the poll and the stream. Runs under the host's lock; the
 * stream waits on that lock's monitor, so other calls go on while it is held open.
 */
final class CosmeticsSocial {
    /** Badges an admin grants by hand. */
    private static final List<String> GRANTABLE = List.of("alpha", "beta", "tester", "staff");
    /** Badges earned by hours of play, highest first; a player shows the highest reached. */
    private static final Map<String, Long> EARNED = new LinkedHashMap<>();
    static {
        EARNED.put("veteran", 100L);
        EARNED.put("regular", 50L);
        EARNED.put("settled", 10L);
    }
    /** How long a typing signal shows; the mod sends one at most every 3 s while typing. */
    private static final long TYPING_MS = 5_000;
    private static final long MAX_WAIT_S = 25;
    private static final int MAX_MESSAGE = 256;

    private record Message(long id, UUID from, UUID to, String body, long at) {}

    private final CosmeticsHost host;
    private final CosmeticsAdmin admin;
    final CosmeticsStories stories;
    /** Accepted friendships, kept both ways. */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    /** Pending requests: who asked -> whom. */
    private final Map<UUID, Set<UUID>> asked = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private long lastId;
    /** Reader -> peer -> the last id read. */
    private final Map<UUID, Map<UUID, Long>> readUpTo = new HashMap<>();
    /** Typer -> peer -> until when (ms) the peer sees them typing. */
    private final Map<UUID, Map<UUID, Long>> typingUntil = new HashMap<>();
    private final Map<UUID, Set<String>> granted = new HashMap<>();
    private final Map<UUID, Set<String>> hidden = new HashMap<>();

    CosmeticsSocial(CosmeticsHost host, CosmeticsAdmin admin) {
        this.host = host;
        this.admin = admin;
        this.stories = new CosmeticsStories(host, this);
    }

    Reply route(Request r) {
        if (r.path().equals("/cosmetics/admin/badge")) return grant(r);
        // Media is fetched without a token, as the story names it.
        if (r.method().equals("GET") && r.path().startsWith(CosmeticsStories.MEDIA)) return stories.media(r.path());
        Player me = r.player();
        if (me == null) return Reply.error(401, "Sign in first");
        String path = r.path().substring("/cosmetics/social/".length());
        if (path.startsWith("stor") || path.startsWith("memor")) return stories.route(r, me, path);
        return switch (r.method() + " " + path) {
            case "GET friends" -> friends(me);
            case "GET messages" -> inbox(me, num(r, "since"), 0);
            case "GET stream" -> inbox(me, num(r, "since"), Math.min(MAX_WAIT_S, num(r, "wait")));
            case "GET history" -> history(me, UUID.fromString(r.str("peer")));
            case "GET mutual" -> mutual(me, UUID.fromString(r.str("target")));
            case "POST friend/request" -> request(me, r.str("target"));
            case "POST friend/accept" -> accept(me, r.str("target"));
            case "POST friend/remove" -> remove(me, r.str("target"));
            case "POST message" -> message(me, UUID.fromString(r.str("target")), r.str("body").trim());
            case "POST typing" -> typing(me, UUID.fromString(r.str("peer")));
            case "POST read" -> read(me, UUID.fromString(r.str("peer")));
            case "POST clear" -> clear(me, UUID.fromString(r.str("peer")));
            case "GET badges" -> badges(r.str("target").isEmpty() ? me.uuid : UUID.fromString(r.str("target")), me);
            case "POST badges/hide" -> hide(me, r.str("badge"), r.body().get("hidden").getAsBoolean());
            default -> Reply.error(404, "Not found");
        };
    }

    boolean friends(UUID a, UUID b) {
        return friends.getOrDefault(a, Set.of()).contains(b);
    }

    int friendCount(UUID who) {
        return friends.getOrDefault(who, Set.of()).size();
    }

    // ── friends ──

    /** Friends first, then requests both ways; presence and the server only for friends. */
    private Reply friends(Player me) {
        long now = CosmeticsHost.now();
        JsonArray list = new JsonArray();
        Map<UUID, String> states = new LinkedHashMap<>();
        for (UUID f : friends.getOrDefault(me.uuid, Set.of())) states.put(f, "friends");
        asked.forEach((from, to) -> { if (to.contains(me.uuid)) states.put(from, "incoming"); });
        for (UUID to : asked.getOrDefault(me.uuid, Set.of())) states.put(to, "outgoing");
        int unreadTotal = 0;
        for (var e : states.entrySet()) {
            Player p = host.players.get(e.getKey());
            boolean friend = e.getValue().equals("friends");
            int unread = unread(me.uuid, p.uuid);
            unreadTotal += unread;
            long lastAt = 0;
            for (Message m : messages) if (between(m, me.uuid, p.uuid)) lastAt = m.at();
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.uuid.toString());
            o.addProperty("name", p.name);
            o.addProperty("state", e.getValue());
            o.addProperty("online", friend && p.online(now));
            o.addProperty("playtime", p.playtime);
            o.addProperty("unread", unread);
            o.addProperty("typing", friend && typingUntil.getOrDefault(p.uuid, Map.of()).getOrDefault(me.uuid, 0L) > System.currentTimeMillis());
            o.addProperty("server", friend && p.online(now) ? p.server : "");
            o.addProperty("last_at", lastAt);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("friends", list);
        out.addProperty("unread", unreadTotal);
        return Reply.json(out);
    }

    /** By uuid, else by name in any case, among players who signed in once. */
    private Player find(String nameOrUuid) {
        try {
            return host.players.get(UUID.fromString(nameOrUuid.trim()));
        } catch (IllegalArgumentException notUuid) {
            for (Player p : host.players.values()) if (p.name.equalsIgnoreCase(nameOrUuid.trim())) return p;
            return null;
        }
    }

    /** Asking someone who already asked you makes you friends. */
    private Reply request(Player me, String target) {
        Player p = find(target);
        if (p == null) return Reply.error(404, "No Aurora player called " + target);
        if (p == me) return Reply.error(400, "That is you");
        if (friends(me.uuid, p.uuid)) return Reply.error(409, "Already friends with " + p.name);
        if (asked.getOrDefault(p.uuid, Set.of()).contains(me.uuid)) return befriend(me, p);
        asked.computeIfAbsent(me.uuid, k -> new TreeSet<>()).add(p.uuid);
        return Reply.ok();
    }

    private Reply accept(Player me, String target) {
        Player p = find(target);
        if (p == null || !asked.getOrDefault(p.uuid, Set.of()).contains(me.uuid)) {
            return Reply.error(404, "No request from " + target);
        }
        return befriend(me, p);
    }

    private Reply befriend(Player a, Player b) {
        asked.getOrDefault(a.uuid, new TreeSet<>()).remove(b.uuid);
        asked.getOrDefault(b.uuid, new TreeSet<>()).remove(a.uuid);
        friends.computeIfAbsent(a.uuid, k -> new TreeSet<>()).add(b.uuid);
        friends.computeIfAbsent(b.uuid, k -> new TreeSet<>()).add(a.uuid);
        return Reply.ok();
    }

    /** Unfriend, decline an incoming request or cancel an outgoing one. */
    private Reply remove(Player me, String target) {
        Player p = find(target);
        boolean gone = p != null && (friends.getOrDefault(me.uuid, new TreeSet<>()).remove(p.uuid)
                | friends.getOrDefault(p.uuid, new TreeSet<>()).remove(me.uuid)
                | asked.getOrDefault(me.uuid, new TreeSet<>()).remove(p.uuid)
                | asked.getOrDefault(p.uuid, new TreeSet<>()).remove(me.uuid));
        return gone ? Reply.ok() : Reply.error(404, target + " is not on your list");
    }

    /** Names of the players who are friends of both, by name. */
    private Reply mutual(Player me, UUID target) {
        List<String> names = new ArrayList<>();
        for (UUID f : friends.getOrDefault(me.uuid, Set.of())) if (friends(f, target)) names.add(host.players.get(f).name);
        names.sort(String.CASE_INSENSITIVE_ORDER);
        JsonObject o = new JsonObject();
        o.add("names", CosmeticsHost.GSON.toJsonTree(names));
        return Reply.json(o);
    }

    // ── messages ──

    private static boolean between(Message m, UUID a, UUID b) {
        return m.from().equals(a) && m.to().equals(b) || m.from().equals(b) && m.to().equals(a);
    }

    private int unread(UUID reader, UUID peer) {
        long upTo = readUpTo.getOrDefault(reader, Map.of()).getOrDefault(peer, 0L);
        int n = 0;
        for (Message m : messages) if (m.to().equals(reader) && m.from().equals(peer) && m.id() > upTo) n++;
        return n;
    }

    private Reply message(Player me, UUID target, String body) {
        if (!friends(me.uuid, target)) return Reply.error(403, "You can only message friends");
        if (body.isEmpty()) return Reply.error(400, "Type a message");
        if (body.length() > MAX_MESSAGE) return Reply.error(400, "Messages are 256 characters at most");
        messages.add(new Message(++lastId, me.uuid, target, body, CosmeticsHost.now()));
        typingUntil.getOrDefault(me.uuid, new HashMap<>()).remove(target);
        // Wakes the streams held open below.
        host.notifyAll();
        return Reply.ok();
    }

    /**
     * Messages to me after since, oldest first, and the last id given out. With a wait it holds
     * the request until one lands or the wait ends; wait() lets go of the host's lock meanwhile.
     */
    private Reply inbox(Player me, long since, long waitS) {
        long end = System.currentTimeMillis() + waitS * 1000;
        List<Message> mine = new ArrayList<>();
        while (true) {
            for (Message m : messages) if (m.to().equals(me.uuid) && m.id() > since) mine.add(m);
            long left = end - System.currentTimeMillis();
            if (!mine.isEmpty() || left <= 0) break;
            try {
                host.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        JsonArray list = new JsonArray();
        for (Message m : mine) list.add(json(m));
        JsonObject o = new JsonObject();
        o.add("messages", list);
        o.addProperty("cursor", lastId);
        return Reply.json(o);
    }

    private JsonObject json(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id());
        o.addProperty("from", m.from().toString());
        o.addProperty("name", host.players.get(m.from()).name);
        o.addProperty("body", m.body());
        o.addProperty("at", m.at());
        return o;
    }

    /** The whole conversation, both ways, oldest first. */
    private Reply history(Player me, UUID peer) {
        JsonArray list = new JsonArray();
        for (Message m : messages) if (between(m, me.uuid, peer)) list.add(json(m));
        JsonObject o = new JsonObject();
        o.add("messages", list);
        return Reply.json(o);
    }

    private Reply typing(Player me, UUID peer) {
        if (friends(me.uuid, peer)) {
            typingUntil.computeIfAbsent(me.uuid, k -> new HashMap<>()).put(peer, System.currentTimeMillis() + TYPING_MS);
        }
        return Reply.ok();
    }

    private Reply read(Player me, UUID peer) {
        readUpTo.computeIfAbsent(me.uuid, k -> new HashMap<>()).put(peer, lastId);
        return Reply.ok();
    }

    /** Deletes the conversation for both; the friendship stays. */
    private Reply clear(Player me, UUID peer) {
        messages.removeIf(m -> between(m, me.uuid, peer));
        return Reply.ok();
    }

    // ── badges ──

    /** Granted badges, then the earned one; hidden ones only for their owner. */
    private Reply badges(UUID who, Player me) {
        Player p = host.players.get(who);
        JsonArray list = new JsonArray();
        if (p != null) {
            Set<String> off = hidden.getOrDefault(who, Set.of());
            for (String id : held(p)) {
                boolean isHidden = off.contains(id);
                if (isHidden && p != me) continue;
                JsonObject b = new JsonObject();
                b.addProperty("id", id);
                b.addProperty("label", Character.toUpperCase(id.charAt(0)) + id.substring(1));
                b.addProperty("kind", EARNED.containsKey(id) ? "earned" : "granted");
                b.addProperty("hidden", isHidden);
                list.add(b);
            }
        }
        JsonObject o = new JsonObject();
        o.add("badges", list);
        return Reply.json(o);
    }

    private List<String> held(Player p) {
        List<String> ids = new ArrayList<>(granted.getOrDefault(p.uuid, Set.of()));
        for (var e : EARNED.entrySet()) {
            if (p.playtime >= e.getValue() * 3600) {
                ids.add(e.getKey());
                break;
            }
        }
        return ids;
    }

    private Reply hide(Player me, String badge, boolean hide) {
        if (!held(me).contains(badge)) return Reply.error(404, "You do not have that badge");
        Set<String> off = hidden.computeIfAbsent(me.uuid, k -> new TreeSet<>());
        if (hide) off.add(badge); else off.remove(badge);
        return Reply.ok();
    }

    /** Admin only: the target (dashed or 32 hex digits) gets or loses a badge; answers what they hold. */
    private Reply grant(Request r) {
        if (!r.method().equals("POST")) return Reply.error(404, "Not found");
        if (!admin.unlocked(r)) return Reply.error(403, "Unlock admin on this machine first");
        String badge = r.str("badge");
        if (!GRANTABLE.contains(badge)) return Reply.error(400, "Not a badge you can grant: " + badge);
        String id = r.str("target").trim().replace("-", "");
        Player p = id.length() != 32 ? null : host.players.get(UUID.fromString(
                id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")));
        if (p == null) return Reply.error(404, "No such player");
        Set<String> has = granted.computeIfAbsent(p.uuid, k -> new TreeSet<>());
        if (r.body().get("grant").getAsBoolean()) has.add(badge); else has.remove(badge);
        JsonObject o = new JsonObject();
        o.add("badges", CosmeticsHost.GSON.toJsonTree(held(p)));
        return Reply.json(o);
    }

    private static long num(Request r, String key) {
        String v = r.str(key);
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }
}

// Stand-in for cosmetics.example's admin calls (see CosmeticsHost): all under /cosmetics/admin/.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.stubs.servers.CosmeticsHost.Player;
import dev.weldera.stubs.servers.CosmeticsHost.Reply;
import dev.weldera.stubs.servers.CosmeticsHost.Request;

/**
 * A machine is unlocked once a signed-in player on it gives the password from the command line;
 * it stays unlocked while the servers run, so "" unlocks it again. Every other call needs a
 * token and an unlocked machine, but a creator's token alone publishes and deletes designs. Runs
 * under the host's lock.
 */
final class CosmeticsAdmin {
    private record Row(String uuid, String name, boolean online, long lastSeen, long playtime, String server) {}

    private record Login(String ip, long hits, long lastSeen) {}

    private record Alt(String uuid, String name) {}

    private final CosmeticsHost host;
    private final String password;
    private final Set<String> machines = new HashSet<>();

    CosmeticsAdmin(CosmeticsHost host, String password) {
        this.host = host;
        this.password = password;
    }

    boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    /** A signed-in player on an unlocked machine. */
    boolean unlocked(Request r) {
        return r.player() != null && machines.contains(r.str("machine"));
    }

    Reply route(Request r) throws IOException {
        if (r.path().equals("/cosmetics/admin/unlock")) return unlock(r);
        boolean content = r.path().startsWith("/cosmetics/admin/content");
        if (!unlocked(r) && !(content && host.creator(r.player()))) return Reply.error(403, "Unlock admin on this machine first");
        return switch (r.method() + " " + r.path().substring("/cosmetics/admin".length())) {
            case "GET /players" -> players();
            case "GET /activity" -> activity(Integer.parseInt(r.str("hours")), Integer.parseInt(r.str("buckets")));
            case "GET /player" -> detail(target(r));
            case "GET /grants" -> grants(target(r));
            case "POST /grants" -> setGrants(r);
            case "POST /command" -> command(r);
            case "GET /usage" -> usage();
            case "POST /manifest" -> manifest(r);
            case "POST /content" -> publish(r);
            case "POST /content/delete" -> delete(r);
            case "GET /crashes" -> Reply.json(CosmeticsHost.GSON.toJsonTree(host.crashes));
            case "GET /crash" -> crash(Integer.parseInt(r.str("id")));
            case "POST /release" -> release(r);
            default -> Reply.error(404, "Not found");
        };
    }

    private Reply unlock(Request r) {
        if (r.player() == null) return Reply.error(401, "Sign in first");
        String machine = r.str("machine");
        String given = r.str("password");
        if (given.isEmpty()) {
            return machines.contains(machine) ? Reply.ok() : Reply.error(403, "Type the admin password");
        }
        if (!hasPassword() || !password.equals(given)) return Reply.error(403, "Wrong password");
        machines.add(machine);
        return Reply.ok();
    }

    private Player target(Request r) {
        Player p = host.players.get(UUID.fromString(r.str("target")));
        if (p == null) throw new IllegalArgumentException("No such player");
        return p;
    }

    private Reply players() {
        long now = CosmeticsHost.now();
        List<Row> rows = new ArrayList<>();
        for (Player p : host.players.values()) {
            rows.add(new Row(p.uuid.toString(), p.name, p.online(now), p.lastSeen, p.playtime, p.server));
        }
        return Reply.json(CosmeticsHost.GSON.toJsonTree(rows));
    }

    /** Players active in each of the buckets the last hours are cut into, oldest first. */
    private Reply activity(int hours, int buckets) {
        long last = CosmeticsHost.now() / 3600;
        long first = last - hours + 1;
        int[] out = new int[buckets];
        for (Player p : host.players.values()) {
            boolean[] seen = new boolean[buckets];
            for (long h : p.hours) if (h >= first && h <= last) seen[(int) ((h - first) * buckets / hours)] = true;
            for (int i = 0; i < buckets; i++) if (seen[i]) out[i]++;
        }
        return Reply.json(CosmeticsHost.GSON.toJsonTree(out));
    }

    private Reply detail(Player p) throws IOException {
        JsonObject d = new JsonObject();
        d.addProperty("build", host.buildOf(p.build));
        d.addProperty("playtime", p.playtime);
        JsonObject worn = new JsonObject();
        for (String slot : new String[]{"cape", "wings", "trail", "hat"}) {
            worn.addProperty(slot, p.worn.has(slot) ? p.worn.get(slot).getAsString() : "");
        }
        d.add("worn", worn);
        List<Login> logins = new ArrayList<>();
        p.logins.forEach((ip, l) -> logins.add(new Login(ip, l[0], l[1])));
        d.add("logins", CosmeticsHost.GSON.toJsonTree(logins));
        // Alts: other players who signed in from one of the same addresses.
        List<Alt> alts = new ArrayList<>();
        for (Player q : host.players.values()) {
            if (q != p && q.logins.keySet().stream().anyMatch(p.logins::containsKey)) alts.add(new Alt(q.uuid.toString(), q.name));
        }
        d.add("alts", CosmeticsHost.GSON.toJsonTree(alts));
        return Reply.json(d);
    }

    /** Every locked design as "category:id", and those the player holds. */
    private Reply grants(Player p) {
        Set<String> lockable = new TreeSet<>();
        host.locked.forEach((cat, ids) -> ids.forEach(id -> lockable.add(cat + ":" + id)));
        JsonObject g = new JsonObject();
        g.addProperty("target", p.uuid.toString().replace("-", ""));
        g.add("lockable", CosmeticsHost.GSON.toJsonTree(lockable));
        g.add("held", CosmeticsHost.GSON.toJsonTree(p.grants));
        return Reply.json(g);
    }

    /** The whole granted list is replaced by the one sent. */
    private Reply setGrants(Request r) {
        Player p = target(r);
        p.grants.clear();
        for (JsonElement e : r.body().getAsJsonArray("held")) p.grants.add(e.getAsString());
        host.revision++;
        return grants(p);
    }

    private Reply command(Request r) {
        String command = r.str("command");
        if (!command.equals("refresh") && !command.equals("quit")) return Reply.error(400, "Unknown command " + command);
        target(r).commands.add(command);
        return Reply.ok();
    }

    /** Per category and design: how many players wear it, and how many hold a grant of it. */
    private Reply usage() {
        Map<String, Map<String, Integer>> worn = new TreeMap<>();
        Map<String, Map<String, Integer>> granted = new TreeMap<>();
        for (Player p : host.players.values()) {
            for (var e : p.worn.entrySet()) {
                String v = e.getValue().getAsString();
                int cut = v.replace(':', '.').indexOf('.');
                // A worn token is "design.way"; the count is per design.
                if (!v.isEmpty()) worn.computeIfAbsent(e.getKey(), k -> new TreeMap<>())
                        .merge(cut < 0 ? v : v.substring(0, cut), 1, Integer::sum);
            }
            for (String g : p.grants) {
                int cut = g.indexOf(':');
                granted.computeIfAbsent(g.substring(0, cut), k -> new TreeMap<>()).merge(g.substring(cut + 1), 1, Integer::sum);
            }
        }
        JsonObject u = new JsonObject();
        u.add("worn", CosmeticsHost.GSON.toJsonTree(worn));
        u.add("granted", CosmeticsHost.GSON.toJsonTree(granted));
        return Reply.json(u);
    }

    private Reply manifest(Request r) {
        host.disabled = sets(r.body().getAsJsonObject("disabled"));
        host.locked = sets(r.body().getAsJsonObject("locked"));
        host.revision++;
        return Reply.ok();
    }

    private static Map<String, Set<String>> sets(JsonObject o) {
        Map<String, Set<String>> out = new TreeMap<>();
        for (var e : o.entrySet()) {
            Set<String> ids = new TreeSet<>();
            for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsString());
            if (!ids.isEmpty()) out.put(e.getKey(), ids);
        }
        return out;
    }

    /** A design with the same id in the section is replaced. */
    private Reply publish(Request r) {
        Map<String, JsonObject> section = host.content.get(r.str("category"));
        if (section == null) return Reply.error(400, "Unknown category " + r.str("category"));
        JsonObject design = r.body().getAsJsonObject("design");
        String id = design.has("id") ? design.get("id").getAsString() : "";
        if (id.isBlank()) return Reply.error(400, "The design needs an id");
        section.put(id, design);
        host.revision++;
        return Reply.ok();
    }

    private Reply delete(Request r) {
        Map<String, JsonObject> section = host.content.get(r.str("category"));
        String id = r.str("id");
        if (section == null || section.remove(id) == null) return Reply.error(404, "No served design " + id);
        host.revision++;
        return Reply.ok();
    }

    private Reply crash(int id) {
        String report = host.crashReports.get(id);
        if (report == null) return Reply.error(404, "No such report");
        JsonObject o = new JsonObject();
        o.addProperty("report", report);
        return Reply.json(o);
    }

    /** The jar file as it is now becomes the release everyone is offered. */
    private Reply release(Request r) throws IOException {
        String version = r.str("version").trim();
        if (version.isEmpty()) return Reply.error(400, "Type a version");
        if (host.jar == null || !Files.isRegularFile(host.jar)) return Reply.error(404, "No build to push");
        String notes = r.str("notes");
        host.releases.add(0, new CosmeticsHost.Release(version, notes.length() > 2000 ? notes.substring(0, 2000) : notes,
                CosmeticsHost.now(), CosmeticsHost.sha256(Files.readAllBytes(host.jar))));
        return Reply.ok();
    }
}

package dev.weldera.aurora.cosmetics;

import dev.weldera.aurora.Aurora;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads Emotecraft emote files you drop into the
 * {@code config/aurora-emotes} folder. Aurora ships none and
 * redistributes none, so anything here is yours.
 *
 * Each file becomes an emote on the wheel under its own name. It is
 * parsed into per-slot channels here and also handed whole to
 * {@link EmoteEngine}.
 */
public final class EmoteImport {
    private EmoteImport() {}

    /** One scalar key on a channel. */
    private record Key(float tick, float value, String easing) {}

    /** A parsed clip: channels keyed by slot, with timing. */
    public record Clip(Map<Integer, java.util.List<Key>> channels, float length, float loopStart, boolean loop) {}

    // Clips from the player's own folder, keyed by emote id.
    private static final Map<String, Clip> CLIPS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The clip the server supplied, by server id. */
    private static final Map<String, Clip> SERVED = new java.util.concurrent.ConcurrentHashMap<>();

    /** Replace the served set. */
    public static void setServed(Map<String, Clip> clips) {
        // Replaces the whole served set.
        SERVED.clear();
        SERVED.putAll(clips);
    }
    private static java.nio.file.Path dir;
    /**
     * Starts at -1 so the first poll scans.
     */
    private static long stamp = -1;

    /** The clip for an emote id, preferring the server's. */
    public static Clip clip(String id) {
        // Here the served clip wins over the folder, the reverse of EmoteEngine.clip.
        Clip s = SERVED.get(id);
        return s != null ? s : CLIPS.get(id);
    }

    /** Rescans the folder when anything in it changed (files added,
     * removed, or edited). */
    public static void poll() {
        try {
            if (dir == null) {
                dir = net.fabricmc.loader.api.FabricLoader.getInstance()
                        .getConfigDir().resolve("aurora-emotes");
                // No error if the folder already exists.
                java.nio.file.Files.createDirectories(dir);
                java.nio.file.Path readme = dir.resolve("README.txt");
                // Written only when missing, so an edited readme is kept.
                if (!java.nio.file.Files.exists(readme)) {
                    java.nio.file.Files.writeString(readme,
                            "Drop Emotecraft emote files (.json) in this folder.\n\n"
                            + "They load on the next change to this folder and appear in\n"
                            + "the emote wheel by their own name.\n\n"
                            + "They are played by Player Animation Library, the same one\n"
                            + "Emotecraft uses, so anything that works there works here,\n"
                            + "including bends. Author in Blockbench for Emotecraft.\n\n"
                            + "Emotes are yours: nothing here ships with Aurora and nothing\n"
                            + "is redistributed.\n");
                }
            }
            // A fingerprint of the folder: the sum of each entry's modified time and name hash.
            // Adding, removing, renaming or editing any entry, README.txt and non-json files
            // included, normally changes it. Overflow just wraps, since only equality matters.
            long now = 0;
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
                for (java.nio.file.Path p : s.toList()) {
                    now += java.nio.file.Files.getLastModifiedTime(p).toMillis() + p.getFileName().hashCode();
                }
            }
            if (now == stamp) return;
            // Set before scanning, so a scan that throws is not repeated until the folder changes.
            stamp = now;
            scan();
        } catch (Exception e) {
            Aurora.LOG.debug("Emote import poll failed", e);
        }
    }

    private static void scan() throws Exception {
        Map<String, Clip> clips = new HashMap<>();
        Map<String, com.google.gson.JsonObject> raw = new HashMap<>();
        java.util.List<dev.weldera.aurora.cosmetics.Emotes.Emote> list = new java.util.ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
            for (java.nio.file.Path f : s.toList()) {
                String fn = f.getFileName().toString();
                // The suffix check is case sensitive.
                if (!fn.endsWith(".json")) continue;
                try {
                    com.google.gson.JsonObject root = com.google.gson.JsonParser
                            .parseString(java.nio.file.Files.readString(f)).getAsJsonObject();
                    // Example: My Dance!.json without a name field gives label My Dance! and id
                    // im_mydance. Labels differing only in case, spacing or punctuation map to one
                    // base id, and letters outside a-z are dropped.
                    String label = root.has("name") ? root.get("name").getAsString() : fn.substring(0, fn.length() - 5);
                    String id = "im_" + label.toLowerCase().replaceAll("[^a-z0-9]", "");
                    // A base id already taken gets a numeric suffix, so each file keeps its own entry.
                    String baseId = id;
                    for (int n = 2; clips.containsKey(id); n++) id = baseId + "_" + n;
                    // A missing emote object or moves array throws inside parse and skips only
                    // this file.
                    clips.put(id, parse(root.getAsJsonObject("emote")));
                    // The whole file also goes to Player Animation Library.
                    raw.put(id, root);
                    list.add(new dev.weldera.aurora.cosmetics.Emotes.Emote(id, label));
                } catch (Exception e) {
                    Aurora.LOG.warn("Emote file '{}' skipped: {}", fn, e.toString());
                }
            }
        }
        // Shared state changes only after the whole folder is read. A file that failed is simply
        // absent from the new set.
        CLIPS.clear();
        CLIPS.putAll(clips);
        EmoteEngine.setLocal(raw);
        dev.weldera.aurora.cosmetics.Emotes.registerImported(list);
        Aurora.LOG.info("Aurora: {} imported emote(s)", list.size());
    }

    /** Emotecraft part name to {rotation base slot (pitch, yaw, roll),
     * bend slot or -1 for none, position base slot (x, y, z), default Y}. */
    private static final Map<String, int[]> PARTS = Map.of(
            "head",     new int[]{0, -1, 26, 0},
            "torso",    new int[]{3, 25, 29, 0},
            "rightArm", new int[]{6, 21, 32, 2},
            "leftArm",  new int[]{9, 22, 35, 2},
            "rightLeg", new int[]{12, 23, 38, 12},
            "leftLeg",  new int[]{15, 24, 41, 12});

    /** Parses one Emotecraft emote object. Degrees are converted to
     * the radians everything else here uses. */
    public static Clip parse(com.google.gson.JsonObject emote) {
        boolean degrees = emote.has("degrees") && emote.get("degrees").getAsBoolean();
        // For example, 90 degrees becomes about 1.5708. The factor applies to rotations and bends,
        // never to positions.
        float k = degrees ? (float) (Math.PI / 180) : 1f;
        // Without endTick, the clip is 20 ticks long, one second at the rate sample uses.
        float end = emote.has("endTick") ? emote.get("endTick").getAsFloat() : 20f;
        // returnTick is where a looping emote wraps back to. 0 just
        // means unset, it is normal to jump from the end to the start.
        float ret = emote.has("returnTick") ? emote.get("returnTick").getAsFloat() : 0f;
        boolean loop = emote.has("isLoop") && emote.get("isLoop").getAsBoolean();
        Map<Integer, java.util.List<Key>> ch = new HashMap<>();
        for (com.google.gson.JsonElement me : emote.getAsJsonArray("moves")) {
            com.google.gson.JsonObject mv = me.getAsJsonObject();
            float tick = mv.get("tick").getAsFloat();
            // Carry each move's easing onto its keys, so the sampler
            // can ease between moves.
            String easing = mv.has("easing") ? mv.get("easing").getAsString() : "LINEAR";
            for (Map.Entry<String, int[]> part : PARTS.entrySet()) {
                if (!mv.has(part.getKey())) continue;
                com.google.gson.JsonObject p = mv.getAsJsonObject(part.getKey());
                int base = part.getValue()[0];
                int bendSlot = part.getValue()[1];
                // Pitch, yaw, roll, no axis flips at all.
                add(ch, base, p, "pitch", tick, k, easing);
                add(ch, base + 1, p, "yaw", tick, k, easing);
                add(ch, base + 2, p, "roll", tick, k, easing);
                // A part's bend goes to its own bend slot (elbow, shin
                // or spine); the head has none.
                if (bendSlot >= 0 && p.has("bend")) {
                    // Bend takes the same degree factor as the rotations.
                    put(ch, bendSlot, new Key(tick, p.get("bend").getAsFloat() * k, easing));
                }
                // Position: x and z straight through, y mirrored about
                // twice the part's default height.
                int off = part.getValue()[2];
                int defY = part.getValue()[3];
                add(ch, off, p, "x", tick, 1f, easing);
                // 2 * defY - y reflects y about the default height. A leg (default 12) at y 10
                // becomes 14, and at 12 it stays 12.
                if (p.has("y")) put(ch, off + 1, new Key(tick, 2f * defY - p.get("y").getAsFloat(), easing));
                add(ch, off + 2, p, "z", tick, 1f, easing);
            }
        }
        Aurora.LOG.info("Aurora clip: {} channels, bends r{} l{} shins {}/{} spine {}",
                ch.size(), ch.containsKey(21), ch.containsKey(22), ch.containsKey(23), ch.containsKey(24), ch.containsKey(25));
        // Length is the end tick; a looping clip wraps back to its
        // return tick.
        return new Clip(ch, Math.max(1f, end), loop ? ret : 0f, loop);
    }

    private static void add(Map<Integer, java.util.List<Key>> ch, int slot, com.google.gson.JsonObject p,
                            String axis, float tick, float k, String easing) {
        if (p.has(axis)) put(ch, slot, new Key(tick, p.get(axis).getAsFloat() * k, easing));
    }

    private static void put(Map<Integer, java.util.List<Key>> ch, int slot, Key key) {
        // Keys are appended in file order; sample does not rely on them being sorted.
        ch.computeIfAbsent(slot, s -> new java.util.ArrayList<>()).add(key);
    }

    /** Samples a clip at a time in seconds into a pose array, NaN where
     * no channel plays. Between keys it eases with the destination
     * key's easing. */
    public static void sample(Clip c, float seconds, float[] out) {
        java.util.Arrays.fill(out, Float.NaN);
        // 20 ticks per second, so 1.5 seconds is tick 30.
        float tick = seconds * 20f;
        // Past the end, a looping clip wraps around its loop region and
        // any other clip holds its last frame.
        if (c.loop() && tick > c.length()) {
            // Example: length 40, loopStart 10, tick 55 gives span 30 and tick 10 + 45 % 30 = 25.
            // The floor of 1 keeps the modulo positive when loopStart is at or past the length.
            // Tick equal to the length is not wrapped.
            float span = Math.max(1f, c.length() - c.loopStart());
            tick = c.loopStart() + (tick - c.loopStart()) % span;
        } else {
            if (tick > c.length()) tick = c.length();
        }
        for (Map.Entry<Integer, java.util.List<Key>> e : c.channels().entrySet()) {
            java.util.List<Key> keys = e.getValue();
            Key prev = null, next = null;
            for (Key k : keys) {
                // prev is the latest key at or before tick, and equal ticks resolve to the later
                // listed key. next is the earliest key after tick, and equal ticks resolve to the
                // first listed key.
                if (k.tick() <= tick && (prev == null || k.tick() >= prev.tick())) prev = k;
                if (k.tick() > tick && (next == null || k.tick() < next.tick())) next = k;
            }
            if (prev == null && next == null) continue;
            // Before the first key, the first value holds. After the last key, the last value
            // holds.
            if (prev == null) { out[e.getKey()] = next.value(); continue; }
            if (next == null) { out[e.getKey()] = prev.value(); continue; }
            float span = next.tick() - prev.tick();
            float f = span <= 0 ? 1f : (tick - prev.tick()) / span;
            // Example: prev 0 at tick 0, next 1 at tick 10 with EASEIN, at tick 5. f is 0.5, eased
            // to 0.25, so the value is 0.25.
            out[e.getKey()] = prev.value() + (next.value() - prev.value()) * ease(next.easing(), f);
        }
    }

    /** Maps a progress 0..1 through a move's easing with quadratic
     * curves: ease-in starts slow, ease-out ends slow, ease-in-out does
     * both, and constant holds the previous key. */
    private static float ease(String name, float f) {
        // A null name is linear, and matching ignores case.
        String n = name == null ? "" : name.toUpperCase();
        // Constant keeps prev's value until next's tick is reached.
        if (n.startsWith("CONSTANT")) return 0f;
        // Checked before EASEIN, since an in-out name also starts with EASEIN. Example: f 0.25
        // gives 0.125, and f 0.75 gives 0.875.
        if (n.contains("INOUT")) return f < 0.5f ? 2f * f * f : 1f - 2f * (1f - f) * (1f - f);
        if (n.startsWith("EASEIN")) return f * f;
        if (n.startsWith("EASEOUT")) return 1f - (1f - f) * (1f - f);
        return f; // LINEAR and unknown
    }

}

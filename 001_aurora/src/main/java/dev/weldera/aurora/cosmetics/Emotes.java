package dev.weldera.aurora.cosmetics;

import dev.weldera.aurora.input.FreeLook;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * The emote catalog: imported, server-served and remote entries, pose sampling for an emote id,
 * and the local player's emote lifecycle (camera handling and cancellation).
 */
public final class Emotes {

    /**
     * Catalog entry; a later registration with the same id replaces the earlier entry in BY_ID.
     */
    public record Emote(String id, String label) {}

    private Emotes() {}

    /**
     * Insertion-ordered, so all() lists entries in the order they were registered; an id removed
     * and put back moves to the end.
     */
    private static final Map<String, Emote> BY_ID = new LinkedHashMap<>();

    /** channel tables for the remote emotes, keyed by emote id. */
    private static final Map<String, float[][]> REMOTE_POSES = new ConcurrentHashMap<>();
    private static final Set<String> REMOTE_IDS = ConcurrentHashMap.newKeySet();

    private static final Map<String, float[][]> LOCAL_POSES = new ConcurrentHashMap<>();

    /** live editor pose for the emote in [editorId]; while set, the emote is not cancelled by tick. */
    private static volatile String editorId;
    private static volatile float[] editorPose;

    /**
     * While editorId is non-null, tick returns before any cancellation check, so the edited emote
     * stays on.
     */
    public static void setEditorPose(String id, float[] pose) {
        editorId = id;
        editorPose = pose;
    }

    public static void clearEditorPose() {
        editorId = null;
        editorPose = null;
    }

    public static String editingId() {
        return editorId;
    }

    /** ids contributed by the imported catalog; replaced on each registration. */
    private static final Set<String> IMPORTED_IDS = ConcurrentHashMap.newKeySet();

    /** Replaces the previously imported entries with [emotes]. */
    public static void registerImported(List<Emote> emotes) {
        // Only ids from the previous import are removed, so served and remote entries with other
        // ids survive.
        for (String id : IMPORTED_IDS) BY_ID.remove(id);
        IMPORTED_IDS.clear();
        for (Emote e : emotes) {
            BY_ID.put(e.id(), e);
            IMPORTED_IDS.add(e.id());
        }
    }

    /** ids contributed by the served clips; replaced on each registration. */
    private static final Set<String> SERVED_IDS = ConcurrentHashMap.newKeySet();

    /** slot indices into a pose buffer; rotations take three consecutive slots. */
    public static final int HEAD = 0;
    /**
     * HEAD occupies 0..2 and BODY 3..5; each OFF_* entry takes three slots, so OFF_L_LEG covers
     * 41..43 and SLOTS is 44.
     */
    public static final int BODY = 3;
    public static final int R_ARM = 6;
    public static final int L_ARM = 9;
    public static final int R_LEG = 12;
    public static final int L_LEG = 15;
    public static final int HIP_BEND = 18;
    public static final int SINK = 19;
    public static final int KNEE = 20;
    public static final int R_ELBOW = 21;
    public static final int L_ELBOW = 22;
    public static final int R_SHIN = 23;
    public static final int L_SHIN = 24;
    public static final int SPINE = 25;
    public static final int OFF_HEAD = 26;
    public static final int OFF_BODY = 29;
    public static final int OFF_R_ARM = 32;
    public static final int OFF_L_ARM = 35;
    public static final int OFF_R_LEG = 38;
    public static final int OFF_L_LEG = 41;
    public static final int SLOTS = 44;

    /**
     * Registers the served clips, replacing the previous set so ids no longer served are
     * dropped from the catalog.
     */
    public static void registerServedClips(List<Emote> emotes) {
        for (String id : SERVED_IDS) BY_ID.remove(id);
        SERVED_IDS.clear();
        for (Emote e : emotes) {
            BY_ID.put(e.id(), e);
            SERVED_IDS.add(e.id());
        }
    }

    /** install local channel tables without touching BY_ID. */
    public static void setLocalPoses(Map<String, float[][]> poses) {
        // An empty map clears every local table, so pose falls back to imported clips and remote
        // tables.
        LOCAL_POSES.clear();
        LOCAL_POSES.putAll(poses);
    }

    /** register remote emote entries and their channel tables, replacing the previous ones. */
    public static void registerRemote(List<Emote> emotes, Map<String, float[][]> channels) {
        // Remote ids and remote tables are replaced as separate sets; a table whose id is not in
        // emotes can still be sampled by pose.
        for (String id : REMOTE_IDS) BY_ID.remove(id);
        REMOTE_IDS.clear();
        REMOTE_POSES.clear();
        for (Emote e : emotes) {
            BY_ID.put(e.id(), e);
            REMOTE_IDS.add(e.id());
        }
        REMOTE_POSES.putAll(channels);
    }

    public static Iterable<Emote> all() {
        return BY_ID.values();
    }

    public static Emote get(String id) {
        // Null or empty ids return null without a map lookup.
        return id == null || id.isEmpty() ? null : BY_ID.get(id);
    }

    /** emote-start instant per player, keyed by uuid. */
    private static final Map<UUID, long[]> CLOCKS = new HashMap<>();

    /** One reused result buffer for activePose. */
    private static final float[] SAMPLE = new float[SLOTS];

    /**
     * The slot-indexed pose [player] is showing, or null when no emote is active. Returns the
     * shared SAMPLE buffer.
     */
    public static float[] activePose(class_742 player) {
        if (activeId(player) == null) return null;
        // The shared SAMPLE buffer is overwritten on the next call, so callers that keep a pose
        // must copy it first.
        return EmoteEngine.fillPose(player, SAMPLE) ? SAMPLE : null;
    }

    public static String activeId(class_742 player) {
        String emote = Cosmetics.emoteFor(player.method_5667());
        if (emote == null || emote.isEmpty() || !EmoteEngine.has(emote)) return null;
        // No emote is reported while player.field_6213 is positive.
        return player.field_6213 > 0 ? null : emote;
    }

    public static float secondsIn(UUID player) {
        long[] clock = CLOCKS.get(player);
        // Without a clock entry this is 0; a clock started 1.5e9 ns ago gives 1.5 seconds.
        return clock == null ? 0f : (System.nanoTime() - clock[0]) / 1e9f;
    }

    /**
     * The pose of emote [id] at [t] seconds into [out]: local channel tables first, then an
     * imported clip, then the remote channel tables. Slots the emote does not set stay NaN.
     */
    public static void pose(String id, float t, float[] out) {
        Arrays.fill(out, Float.NaN); // NaN marks slots the emote leaves untouched
        // Local tables win over an imported clip or remote table with the same id.
        float[][] local = LOCAL_POSES.get(id);
        if (local != null) {
            channels(local, t, out);
            return;
        }
        EmoteImport.Clip clip = EmoteImport.clip(id);
        if (clip != null) {
            EmoteImport.sample(clip, t, out);
            return;
        }
        float[][] ch = REMOTE_POSES.get(id);
        if (ch != null) channels(ch, t, out);
    }

    /**
     * Samples channel tables: each channel is {slot, base, amplitude, frequency, phase, clamp mode,
     * ease-in rate}.
     */
    private static void channels(float[][] ch, float t, float[] out) {
        for (float[] c : ch) {
            // The slot is stored as a float and truncated by the cast.
            int slot = (int) c[0];
            if (slot < 0 || slot >= SLOTS) continue; // unknown slots are skipped
            // With rate 2, t = 0.25 gives ease 0.5, and full strength is reached at t = 0.5; a
            // rate of 0 or less means no ease-in.
            float ease = c[6] > 0 ? Math.min(t * c[6], 1f) : 1f;
            // Frequency 0 gives no wave, so the slot holds base * ease.
            float w = c[3] == 0 ? 0f : class_3532.method_15374(t * c[3] + c[4]);
            // Mode 1 folds negative wave values up and mode 2 cuts them to zero; other modes keep
            // the signed wave.
            if (c[5] == 1f) w = Math.abs(w);
            else if (c[5] == 2f) w = Math.max(0f, w);
            // Base 10, amplitude 5, wave 0.5 and ease 1 give 12.5.
            out[slot] = (c[1] + c[2] * w) * ease;
        }
    }

    /**
     * While emoting, a first-person view switches to third person; it is restored afterwards
     * unless the player changed the view in the meantime.
     */
    private static class_5498 savedView;

    private static void camera(class_310 mc, boolean emoting) {
        if (emoting) {
            // Captured only once per emote, so later ticks don't overwrite it with the switched
            // view.
            if (savedView == null) {
                savedView = mc.field_1690.method_31044();
                if (savedView.method_31034()) mc.field_1690.method_31043(class_5498.field_26665);
            }
        } else if (savedView != null) {
            // Restores only if the view is still field_26665, so a view the player picked during
            // the emote is kept.
            if (mc.field_1690.method_31044() == class_5498.field_26665 && savedView.method_31034()) {
                mc.field_1690.method_31043(savedView);
            }
            // Cleared in both cases so the next emote captures the view afresh.
            savedView = null;
        }
    }

    public static void tick(class_310 mc) {
        EmoteFile.poll();
        EmoteImport.poll();
        class_746 player = mc.field_1724;
        if (player == null) return;
        String own = Cosmetics.getOwnEmote();
        // Runs before the early returns so the view is restored on the first tick after the emote
        // clears.
        camera(mc, !own.isEmpty());
        FreeLook.update(mc);
        if (own.isEmpty()) { CLOCKS.remove(player.method_5667()); return; }
        // The clock starts on the first tick of each emote: {start, id hash}.
        long[] clock = CLOCKS.get(player.method_5667());
        if (clock == null || clock[1] != own.hashCode()) CLOCKS.put(player.method_5667(), new long[] {System.nanoTime(), own.hashCode()});
        if (editorId != null) return; // the editor drives the pose; don't cancel it
        // movement keys cancel non-traversal emotes; sneaking, swinging, using an item, being hurt,
        // gliding, swimming or dying cancel any emote
        boolean moveKeys = mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
            || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
            || mc.field_1690.field_1903.method_1434();
        // Traversal emotes survive movement keys; the other conditions below still cancel them.
        boolean walkOut = moveKeys && !EmoteEngine.isTraversal(own);
        if (walkOut || player.method_5715() || player.field_6252 || player.method_6115()
            || player.field_6235 > 0 || player.method_6128() || player.method_5681() || player.field_6213 > 0) {
            // The return skips the length check for a cancelled emote.
            Cosmetics.setOwnEmote("");
            return;
        }
        // one-shots end shortly after their length; loops run until cancelled
        if (!EmoteEngine.loops(own) && secondsIn(player.method_5667()) > EmoteEngine.lengthSeconds(own) + 0.4f) {
            // With a 2.0 s clip this clears the emote once more than 2.4 s have passed.
            Cosmetics.setOwnEmote("");
        }
    }
}

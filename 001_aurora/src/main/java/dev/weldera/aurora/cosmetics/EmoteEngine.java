package dev.weldera.aurora.cosmetics;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.loading.PlayerAnimatorLoader;

import dev.weldera.aurora.Aurora;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays emotes through Player Animation Library, so poses blend and
 * stack against other animations instead of fighting them.
 *
 * Each player gets one animation layer. Clips arrive as raw JSON and
 * are turned into PAL Animations by PAL's own loader.
 */
public final class EmoteEngine {
    private EmoteEngine() {}

    /**
     * Keyed by clip id. Each map is replaced as a whole by its own load, so the served and local
     * sets change independently.
     */
    private static final Map<String, Animation> SERVED  = new ConcurrentHashMap<>();
    private static final Map<String, Animation> LOCAL   = new ConcurrentHashMap<>();

    // Ids of the clips the server declares as traversal.
    private static final java.util.Set<String> TRAVERSAL = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The server declares which clips are traversal. */
    public static void setTraversal(java.util.Collection<String> ids) {
        // Replaces the set: ids not in the new collection stop counting as traversal.
        TRAVERSAL.clear();
        TRAVERSAL.addAll(ids);
    }

    /** Whether a clip is one of the declared traversal clips. */
    public static boolean isTraversal(String id) {
        // The null check comes first because a ConcurrentHashMap key set throws on contains(null).
        return id != null && TRAVERSAL.contains(id);
    }

    /** The PAL clip for an id, preferring the player's own over the server's. */
    private static Animation clip(String id) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here as no clip.
        if (id == null) return null;
        Animation local = LOCAL.get(id);
        // A local clip with the same id hides the served one.
        return local != null ? local : SERVED.get(id);
    }

    /** Whether a clip loops until you move or press a button. */
    public static boolean loops(String id) {
        Animation a = clip(id);
        // Unknown clips loop rather than land in the air if they vanish.
        return a == null || a.loopType() != Animation.LoopType.PLAY_ONCE;
    }

    /**
     * For example, a 50-tick clip gives 2.5 seconds. An unknown id gives 0.
     */
    public static float lengthSeconds(String id) {
        Animation a = clip(id);
        // PAL lengths are in ticks, the emote system wants seconds.
        return a == null ? 0.0f : a.length() / 20.0f;
    }
    // One PAL controller per player, created on first sight.
    private static final java.util.Map<net.minecraft.class_742, com.zigythebird.playeranim.animation.PlayerAnimationController>
            LAYERS = new java.util.WeakHashMap<>();
    /**
     * The clip id last triggered on each layer. tick compares against it, so a clip is triggered
     * once per change rather than restarted every tick. Weak keys let an object that is no longer
     * referenced elsewhere drop out of both maps.
     */
    private static final java.util.Map<net.minecraft.class_742, String> PLAYING = new java.util.WeakHashMap<>();

    /**
     * Returns the cached controller, or creates and registers one. Returns null when there is no
     * manager or registration throws. Nothing is cached on null, so the next call tries again.
     */
    private static com.zigythebird.playeranim.animation.PlayerAnimationController
            layerFor(net.minecraft.class_742 p) {
        com.zigythebird.playeranim.animation.PlayerAnimationController existing = LAYERS.get(p);
        if (existing != null) return existing;
        try {
            com.zigythebird.playeranim.animation.AvatarAnimManager manager =
                    com.zigythebird.playeranim.api.PlayerAnimationAccess.getPlayerAnimManager(p);
            if (manager == null) return null;
            // A stop-state animation so the layer exists and can be
            // triggered, without playing anything on its own.
            com.zigythebird.playeranim.animation.PlayerAnimationController controller =
                    new com.zigythebird.playeranim.animation.PlayerAnimationController(p,
                            (c, data, setter) -> com.zigythebird.playeranimcore.enums.PlayState.STOP);
            // High priority, so the emote paints over other animation
            // layers that are already active.
            manager.addAnimLayer(1000, controller);
            // Cached only after addAnimLayer succeeded, so a layer is registered at most once per
            // key until the maps are cleared.
            LAYERS.put(p, controller);
            return controller;
        } catch (Exception e) {
            // Logged on every failed attempt. This recurs each tick while the wanted id differs
            // from PLAYING.
            Aurora.LOG.warn("Aurora: no emote layer for {}: {}", p.method_5477().getString(), e.toString());
            return null;
        }
    }

    /** The server's clips, raw json. */
    public static void setServed(Map<String, com.google.gson.JsonObject> raw) { load(SERVED, raw, "served"); }
    /** The player's own folder clips, raw json. */
    public static void setLocal(Map<String, com.google.gson.JsonObject> raw) { load(LOCAL, raw, "local"); }

    private static void load(Map<String, Animation> into,
                             Map<String, com.google.gson.JsonObject> raw, String kind) {
        // Clearing first makes each call a full replacement. Ids missing from raw, or whose body
        // fails to parse, are gone afterwards.
        into.clear();
        for (Map.Entry<String, com.google.gson.JsonObject> e : raw.entrySet()) {
            try {
                // PlayerAnimatorLoader.GSON deserializes the body into
                // a PAL Animation.
                Animation anim = PlayerAnimatorLoader.GSON.fromJson(e.getValue(), Animation.class);
                into.put(e.getKey(), anim);
            } catch (Exception ex) {
                Aurora.LOG.warn("Emote clip '{}' skipped: {}", e.getKey(), ex.toString());
            }
        }
        // The count excludes skipped clips.
        Aurora.LOG.info("Aurora: {} {} emote clip(s) loaded", into.size(), kind);
    }

    /** Whether there is an animation to play for this emote id. */
    public static boolean has(String id) {
        return clip(id) != null;
    }

    /**
     * Writes the pose that the player's animation manager produces into
     * a pose array, so a dance animates the player's skin rather than
     * spawning a separate model. Slots it does not fill are NaN.
     * Returns false when no animation is active, so the caller falls
     * back to its own pose.
     */
    public static boolean fillPose(net.minecraft.class_742 p, float[] out) {
        com.zigythebird.playeranim.animation.AvatarAnimManager manager;
        // An exception from the lookup counts as no active animation.
        try {
            manager = com.zigythebird.playeranim.api.PlayerAnimationAccess.getPlayerAnimManager(p);
        } catch (Exception e) { return false; }
        // Returns before touching out, so on false the caller's array keeps its prior contents.
        if (manager == null || !manager.isActive()) return false;
        // Only slots 0, 1, 2, 4, 5, 18, 19 and 26 to 31 are set. The rest, including body pitch at
        // 3, stay NaN. out needs at least 32 entries.
        java.util.Arrays.fill(out, Float.NaN);
        com.zigythebird.playeranimcore.bones.PlayerAnimBone torso =
                manager.get3DTransform(new com.zigythebird.playeranimcore.bones.PlayerAnimBone("torso"));
        com.zigythebird.playeranimcore.bones.PlayerAnimBone head =
                manager.get3DTransform(new com.zigythebird.playeranimcore.bones.PlayerAnimBone("head"));
        // Torso pitch drives the hip fold, yaw and roll the body.
        out[18] = torso.getRotX();
        out[4] = torso.getRotY();
        out[5] = torso.getRotZ();
        // PAL Y floats up (negative is down). Ours lowers, so invert.
        out[19] = -torso.getPosY();
        out[0] = head.getRotX();
        out[1] = head.getRotY();
        out[2] = head.getRotZ();
        // Body-motion offsets for torso and head, Y inverted the same way.
        out[29] = torso.getPosX();
        // Torso Y lands in both slot 19 and slot 30, inverted in each.
        out[30] = -torso.getPosY();
        out[31] = torso.getPosZ();
        out[26] = head.getPosX();
        out[27] = -head.getPosY();
        out[28] = head.getPosZ();
        return true;
    }

    private static java.lang.ref.WeakReference<net.minecraft.class_742> lastSelf =
            new java.lang.ref.WeakReference<>(null);

    /** Call once per client tick: plays each player's active emote. */
    public static void tick() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_638 world = mc.field_1687;
        // With field_1687 null, every cache is dropped, so the next world starts with fresh
        // layers.
        if (world == null) { PLAYING.clear(); LAYERS.clear(); lastSelf = new java.lang.ref.WeakReference<>(null); return; }
        // Forget the old local player's layer whenever the local player
        // changes, such as after a respawn.
        if (mc.field_1724 != lastSelf.get()) {
            net.minecraft.class_742 old = lastSelf.get();
            // Held weakly, so this field does not keep the remembered object alive.
            lastSelf = new java.lang.ref.WeakReference<>(mc.field_1724);
            if (old != null) {
                PLAYING.remove(old);
                LAYERS.remove(old);
            }
        }
        for (net.minecraft.class_742 p : world.method_18456()) {
            String want = Emotes.activeId(p);
            // Both null or the same id means nothing changed, and an already triggered clip is not
            // restarted.
            if (java.util.Objects.equals(want, PLAYING.get(p))) continue;
            // PLAYING stays unchanged on the skips below, so the same change is retried on later
            // ticks.
            com.zigythebird.playeranim.animation.PlayerAnimationController layer = layerFor(p);
            if (layer == null) continue;     // no animation layer for this player
            if (want == null) {
                layer.stop();
                PLAYING.remove(p);
                continue;
            }
            // With no clip for want, the layer keeps whatever it was playing, and the lookup
            // repeats each tick until the id loads.
            Animation clip = clip(want);
            if (clip == null) continue;      // no clip for this id
            layer.triggerAnimation(clip);
            PLAYING.put(p, want);
        }
    }
}

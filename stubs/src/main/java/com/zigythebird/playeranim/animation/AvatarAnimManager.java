// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Map;
import java.util.TreeMap;

/** A player's animation layers by priority. */
public class AvatarAnimManager {
    private final Map<Integer, PlayerAnimationController> layers = new TreeMap<>();

    public synchronized void addAnimLayer(int priority, PlayerAnimationController layer) {
        layers.put(priority, layer);
    }

    /** Whether any layer has an animation playing. */
    public synchronized boolean isActive() {
        for (PlayerAnimationController c : layers.values()) if (c.isActive()) return true;
        return false;
    }

    /** The bone as posed by the layers; no keyframes are kept here, so it stays at rest. */
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        return bone;
    }
}

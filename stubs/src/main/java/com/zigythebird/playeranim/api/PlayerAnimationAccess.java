// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    private static final Map<class_742, AvatarAnimManager> MANAGERS = new WeakHashMap<>();

    /** Each player's manager, made on first use and dropped with the player. */
    public static synchronized AvatarAnimManager getPlayerAnimManager(class_742 player) {
        if (player == null) return null;
        return MANAGERS.computeIfAbsent(player, p -> new AvatarAnimManager());
    }
}

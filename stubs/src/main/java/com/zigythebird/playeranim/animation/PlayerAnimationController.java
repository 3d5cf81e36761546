// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.class_742;

/** One animation layer on a player: the animation triggered on it, until stopped or, when it plays once, until its length has run out. */
public class PlayerAnimationController {
    private Animation current;
    private long startedAt;

    public PlayerAnimationController(class_742 player, AnimationStateHandler handler) {
    }

    public void triggerAnimation(Animation animation) {
        this.current = animation;
        this.startedAt = System.nanoTime();
    }

    public void stop() {
        this.current = null;
    }

    public boolean isActive() {
        // Played in game time, 20 ticks a second; a clip that plays once ends with its last tick.
        if (current != null && current.loopType() == Animation.LoopType.PLAY_ONCE
                && (System.nanoTime() - startedAt) / 50_000_000.0 >= current.length()) current = null;
        return current != null;
    }

    /** Asked each frame whether the layer goes on; data and setter are the library's frame state. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object data, Object setter);
    }
}

// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.class_742;

/** One animation layer on a player: the animation triggered on it, until stopped. */
public class PlayerAnimationController {
    private final class_742 player;
    private final AnimationStateHandler handler;
    private Animation current;

    public PlayerAnimationController(class_742 player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    public class_742 getPlayer() { return player; }
    public AnimationStateHandler getHandler() { return handler; }
    public Animation getCurrentAnimation() { return current; }

    public void triggerAnimation(Animation animation) {
        this.current = animation;
    }

    public void stop() {
        this.current = null;
    }

    public boolean isActive() {
        return current != null;
    }

    /** Asked each frame whether the layer goes on; data and setter are the library's frame state. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object data, Object setter);
    }
}

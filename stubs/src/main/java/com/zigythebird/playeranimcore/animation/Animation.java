// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.animation;

/** A loaded emote: its length in ticks and how it ends. The keyframes are not kept. */
public record Animation(float length, LoopType loopType) {
    public enum LoopType {
        /** Plays to the end and stops. */
        PLAY_ONCE,
        /** Starts again from its return tick. */
        LOOP
    }
}

// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.enums;

/** What an animation layer's handler asks for each frame. */
public enum PlayState {
    STOP
}

// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.animation;

public class Animation {
    public static class LoopType {
    }
}

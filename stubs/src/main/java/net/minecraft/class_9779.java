// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Frame timing: the last frame's length and the progress into the current tick, both in ticks; set by the host. */
public class class_9779 {
    private float lastFrameDuration = 1.0F;
    private float tickProgress;

    /** Host: one frame took {@code duration} ticks and ended {@code progress} into the current tick. */
    public void set(float duration, float progress) {
        this.lastFrameDuration = duration;
        this.tickProgress = progress;
    }

    public float method_60636() {
        return lastFrameDuration;
    }

    /** Progress into the current tick; also while the game is paused, as nothing pauses it here. */
    public float method_60637(boolean ignoreFreeze) {
        return tickProgress;
    }
}

package dev.weldera.aurora.crosshair;

import dev.weldera.aurora.gui.IconTex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-frame icon: a list of {@code int} grids sharing one speed, size and offset.
 * {@code 0} = off.
 *
 * <p>{@link IconStore} owns the registry. Speed and size are clamped on mutation.
 */
public final class IconAnimation {

    /** Default grid dimension when no frame is given. */
    public static final int SIZE = 15;
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 100;

    /**
     * Grids are held by reference. The texture cache is keyed by grid identity, so in-place edits
     * keep the same key.
     */
    private final List<int[][]> frames = new ArrayList<>();
    private int speed = 10;
    private float size = 1.0f;
    private int offsetX;
    private int offsetY;

    private int current;
    private int tickCounter;
    private boolean playedOnce;
    /** The grid dimension this animation's frames were built with. */
    private final int dim;

    /**
     * Seeds the animation from zero or more frames. The animation dimension is taken from the
     * first frame; with no frames a single blank {@code SIZE x SIZE} frame is used.
     */
    public IconAnimation(int offsetX, int offsetY, int[][]... shapes) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Only the first frame's row count sets dim. The other frames are copied as given.
        this.dim = (shapes.length > 0 && shapes[0] != null) ? shapes[0].length : SIZE;
        for (int[][] s : shapes) {
            frames.add(copy(s));
        }
        // At least one frame always exists, so currentFrame and previewFrame can index 0.
        if (frames.isEmpty()) {
            frames.add(blank());
        }
    }

    /** The grid dimension all frames of this animation are built at. */
    public int dim() {
        return dim;
    }

    public int frameCount() {
        return frames.size();
    }

    /** Direct (editable) frame grid at {@code i}, or {@code null} if out of range. */
    public int[][] frame(int i) {
        // Returns the live grid, not a copy. Writes through it change the animation directly.
        return (i >= 0 && i < frames.size()) ? frames.get(i) : null;
    }

    public int[][] currentFrame() {
        // Clamped so an index past the end still yields the last frame.
        return frames.get(Math.min(current, frames.size() - 1));
    }

    /** Appends a blank frame. */
    public void addFrame() {
        frames.add(blank());
    }

    /** Duplicates the frame at {@code i} (inserted directly after), if {@code i} is valid. */
    public void duplicateFrame(int i) {
        int[][] src = frame(i);
        if (src != null) {
            // Inserts a copy so the duplicate gets its own identity and its own cached texture.
            frames.add(Math.min(i + 1, frames.size()), copy(src));
        }
    }

    /** Removes the frame at {@code i}; never removes the last frame. Returns true if removed. */
    public boolean removeFrame(int i) {
        // Refuses to empty the list, which keeps the one-frame invariant.
        if (frames.size() <= 1 || i < 0 || i >= frames.size()) {
            return false;
        }
        int[][] gone = frames.remove(i);
        IconTex.invalidate(gone); // drop its cached editor texture
        // Pulls the playhead back when the removed frame was the last one and the playhead pointed
        // past the new end.
        if (current >= frames.size()) {
            current = frames.size() - 1;
        }
        return true;
    }

    /** Moves the frame at {@code i} by {@code delta} (-1 left / +1 right). Returns its new index. */
    public int moveFrame(int i, int delta) {
        int to = i + delta;
        if (i < 0 || i >= frames.size() || to < 0 || to >= frames.size()) {
            return i;
        }
        // The target index stays in range after the removal, so the same call works for both
        // directions. For example, i=2 and delta=+1 ends at index 3.
        frames.add(to, frames.remove(i));
        return to;
    }

    // ---- timing -----------------------------------------------------------------------------

    /**
     * Ticks per frame: {@code max(1, 21 - speed)}. Higher speed -> fewer ticks per frame ->
     * faster.
     */
    public int frameDelay() {
        // Speed 1 gives 20 ticks per frame and speed 10 gives 11. Every speed from 20 to 100
        // floors to 1.
        return Math.max(1, 21 - speed);
    }

    /**
     * Length of one full playback cycle in milliseconds ({@code frames * frameDelay * 50}
     * ms/tick).
     */
    public int cycleMs() {
        // Counts 50 ms per tick. For example, 4 frames at speed 10 take 4 * 11 * 50 = 2200 ms.
        return frames.size() * frameDelay() * 50;
    }

    // ---- playback ---------------------------------------------------------------------------

    /** Advances one tick. Wraps and sets {@link #hasPlayedOnce} at each loop. */
    public void tick() {
        if (frames.isEmpty()) {
            playedOnce = true;
            return;
        }
        // Pre-increment, so with a delay of 11 the frame advances on every 11th call.
        if (++tickCounter < frameDelay()) {
            return;
        }
        tickCounter = 0;
        int prev = current;
        current = (current + 1) % frames.size();
        // Set on the wrap from the last frame to frame 0. With a single frame, this happens on
        // every advance.
        if (current == 0 && prev == frames.size() - 1) {
            playedOnce = true;
        }
    }

    /** Restarts playback from frame 0, clearing the completion flag. */
    public void reset() {
        current = 0;
        tickCounter = 0;
        playedOnce = false;
    }

    /** True once playback has wrapped at least once since the last {@link #reset}. */
    public boolean hasPlayedOnce() {
        return playedOnce;
    }

    /**
     * The frame grid to preview at time {@code nowMs}, wall-clock driven from
     * {@link #frameDelay} without touching playback state.
     */
    public int[][] previewFrame(long nowMs) {
        // A single frame needs no timing.
        if (frames.size() < 2) {
            return frames.get(0);
        }
        // Computed as a long. The index comes from absolute time, so every preview with the same
        // timing stays in step.
        long step = frameDelay() * 50L; // ms per frame
        int idx = (int) ((nowMs / step) % frames.size());
        return frames.get(idx);
    }

    // ---- accessors --------------------------------------------------------------------------

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int v) {
        speed = Math.clamp(v, MIN_SPEED, MAX_SPEED);
    }

    public float getSize() {
        return size;
    }

    /** Clamps to {@code [0.5, 8]}. */
    public void setSize(float v) {
        size = Math.clamp(v, 0.5f, 8f);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    // ---- snapshot / restore -----------------------------------------------------------------

    public IconAnimation copyOf() {
        // The throwaway seed frame gives the copy this animation's dim and is cleared right after.
        // Playback state starts fresh rather than being copied.
        IconAnimation result = new IconAnimation(offsetX, offsetY, new int[][][]{blank()});
        result.frames.clear();
        for (int[][] f : frames) {
            result.frames.add(copy(f));
        }
        result.speed = speed;
        result.size = size;
        return result;
    }

    /** Overwrites this with a deep copy of {@code other}. Used by {@link IconStore#reset}. */
    public void copyFrom(IconAnimation other) {
        // Drop cached textures for our current grids before they are replaced.
        for (int[][] f : frames) {
            // The replacement grids are new arrays, so textures keyed by the old grids would never
            // be looked up again.
            IconTex.invalidate(f);
        }
        frames.clear();
        for (int[][] f : other.frames) {
            frames.add(copy(f));
        }
        speed = other.speed;
        size = other.size;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        // dim is final and stays this animation's own. Playback restarts from frame 0.
        current = 0;
        tickCounter = 0;
        playedOnce = false;
    }

    public boolean matches(IconAnimation other) {
        if (other == null || frames.size() != other.frames.size()) {
            return false;
        }
        // Playback position is not compared, so a running animation still matches its default.
        if (speed != other.speed || size != other.size
                || offsetX != other.offsetX || offsetY != other.offsetY) {
            return false;
        }
        for (int i = 0; i < frames.size(); i++) {
            // Compares values, so colour cells count as differences.
            if (!Arrays.deepEquals(frames.get(i), other.frames.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----------------------------------------------------------------------------

    int[][] blank() {
        return new int[dim][dim];
    }

    /**
     * Clones row by row, keeping each row's length.
     */
    static int[][] copy(int[][] src) {
        int[][] out = new int[src.length][];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i].clone();
        }
        return out;
    }
}

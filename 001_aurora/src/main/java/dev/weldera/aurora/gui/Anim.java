package dev.weldera.aurora.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic value animation, so every panel eases rather than snaps.
 *
 * <p>Values are keyed by identity: the same key returns the same easing curve from
 * frame to frame. States are allocated once per key and reused, and entries are
 * dropped by {@link #reset}.
 *
 * <p>Call {@link #to} every frame with the current target to advance the value.
 */
public final class Anim {
    /** Speed presets (1/seconds of time constant): higher = snappier. */
    public static final float SNAP = 26f, HOVER = 16f, DRIFT = 9f;

    /** Spring stiffness presets (higher = faster approach). */
    public static final float STIFF_CONTROL = 300f, STIFF_PANEL = 190f, STIFF_SOFT = 120f;
    /**
     * Damping ratios for spring: 1 never overshoots, 0.78 bounces slightly.
     */
    public static final float DAMP_TIGHT = 1.0f, DAMP_LIVELY = 0.78f;

    private Anim() {}

    private static final class State {
        float value, velocity;
        long nanos;
        State(float start) { value = start; nanos = System.nanoTime();}
    }

    /**
     * Keys are matched by equals and hashCode. An entry stays until one of the reset methods
     * removes it.
     */
    private static final Map<Object, State> STATES = new HashMap<>();

    /**
     * Advance and return the eased value for {@code key} toward {@code target}.
     * {@code speed} is a 1/seconds time-constant (see the presets).
     */
    public static float to(Object key, float target, float speed) {
        State s = STATES.get(key);
        // The first call for a key returns the target, with no easing in.
        if (s == null) { STATES.put(key, new State(target)); return target;}
        long now = System.nanoTime();
        float dt = (now - s.nanos) / 1_000_000_000f;
        s.nanos = now;
        if (dt <= 0f) return s.value;
        // A key that has not been called for a while would otherwise jump in one step.
        if (dt > 0.1f) dt = 0.1f; // clamp: survive hitches without a launch
        // Frame-rate independent. At speed 16 and dt 1/60 s it covers about 23% of the remaining
        // gap.
        s.value += (target - s.value) * (1f - (float) Math.exp(-speed * dt));
        if (Math.abs(target - s.value) < 0.0015f) s.value = target;
        return s.value;
    }

    public static float to(Object key, float target) {return to(key, target, HOVER);}

    /**
     * Advance {@code key} toward {@code target} with a proper spring (mass 1).
     * {@code stiffness} is the spring constant k (snappiness), {@code ratio} its
     * damping ratio (1 = critically damped, no overshoot; below 1 bounces). Unlike
     * the exponential {@link #to}, the velocity carries across retargets.
     */
    public static float spring(Object key, float target, float stiffness, float ratio) {
        State s = STATES.get(key);
        if (s == null) { STATES.put(key, new State(target)); return target;}
        long now = System.nanoTime();
        float dt = (now - s.nanos) / 1_000_000_000f;
        s.nanos = now;
        if (dt <= 0f) return s.value;
        if (dt > 0.1f) dt = 0.1f;
        // Critical damping scaled by the ratio. With k = 300 and a ratio of 1, c is about 34.6.
        float c = 2f * ratio * (float) Math.sqrt(stiffness);
        // Substeps of at most 1/240 s keep stiff springs stable. A dt of 0.1 s gives 24 steps.
        int steps = Math.max(1, (int) Math.ceil(dt / (1f / 240f)));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            // m = 1: a = -k(x - target) - c·v.
            s.velocity += (-stiffness * (s.value - target) - c * s.velocity) * h;
            // Uses the velocity just updated, so the spring stays stable at high stiffness.
            s.value += s.velocity * h;
        }
        // Snaps only when the value is both close to the target and nearly still, so a spring
        // passing through the target keeps moving.
        if (Math.abs(target - s.value) < 0.0015f && Math.abs(s.velocity) < 0.02f) {
            s.value = target; s.velocity = 0f;
        }
        return s.value;
    }

    /** Spring with control-rail defaults: crisp, no bounce. */
    public static float spring(Object key, float target) {return spring(key, target, STIFF_CONTROL, DAMP_TIGHT);}

    /** Eased value that snaps to {@code target} once it is within half a pixel. */
    public static float px(Object key, float target, float speed) {
        float v = to(key, target, speed);
        // The call to to always leaves an entry for key, so get cannot return null here.
        if (Math.abs(target - v) < 0.5f) { STATES.get(key).value = target; return target;}
        return v;
    }

    /** Drop all animation state. */
    public static void reset() {STATES.clear();}

    /** Drop one animation's state, so it starts over next time. */
    public static void reset(Object key) {STATES.remove(key);}

    // ---- Easing curves ----------------------------------------------------

    /** Ease-out cubic. */
    public static float outCubic(float t) {float u = 1f - clamp(t); return 1f - u * u * u;}

    /** Ease-out back (slight overshoot then settle). */
    public static float outBack(float t) {
        float u = clamp(t) - 1f, s = 1.2f;
        // Gives 0 at t = 0 and 1 at t = 1, rising above 1 in between.
        return 1f + u * u * (2.2f * u + s);
    }

    /** Ease-in-out (smoothstep). */
    public static float inOut(float t) {t = clamp(t); return t * t * (3f - 2f * t);}

    private static float clamp(float t) {return t < 0f ? 0f : t > 1f ? 1f : t;}
}

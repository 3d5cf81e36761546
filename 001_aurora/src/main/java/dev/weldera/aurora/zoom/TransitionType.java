/*
 * Easing curves chosen for zoom-in and zoom-out; TransitionInterpolator passes each tick's
 * progress t to apply and scales the leg's span by the result.
 */
package dev.weldera.aurora.zoom;

/** Easing curves for the zoom transition; each maps progress 0..1 to 0..1. */
public enum TransitionType {
    Linear,
    EaseInSine,
    EaseOutSine,
    EaseInOutSine,
    EaseInCubic,
    EaseOutCubic,
    EaseInOutCubic,
    EaseInExp,
    EaseOutExp,
    EaseInOutExp;

    public double apply(double t) {
        // The clamps make both ends exact: EaseInExp alone gives 2^-10, about 0.001, at t = 0, and
        // EaseOutExp gives 1 - 2^-10 at t = 1.
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return switch (this) {
            case Linear -> t;
            case EaseInSine -> 1 - Math.cos(t * Math.PI / 2);
            case EaseOutSine -> Math.sin(t * Math.PI / 2);
            case EaseInOutSine -> (1 - Math.cos(t * Math.PI)) / 2;
            case EaseInCubic -> t * t * t;
            case EaseOutCubic -> 1 - Math.pow(1 - t, 3);
            case EaseInOutCubic -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(2 - 2 * t, 3) / 2;
            case EaseInExp -> Math.pow(2, 10 * t - 10);
            case EaseOutExp -> 1 - Math.pow(2, -10 * t);
            case EaseInOutExp -> t < 0.5 ? Math.pow(2, 20 * t - 10) / 2 : (2 - Math.pow(2, 10 - 20 * t)) / 2;
        };
    }
}

package dev.weldera.aurora.zoom;

import java.util.function.IntSupplier;

/**
 * Zoom state for the Zoom module: the zoom-in transition times the scroll steps. The FOV is
 * divided by {@link #getZoomDivisor}.
 */
public final class ZoomHelper {
    private final Interpolator.TransitionInterpolator transition;
    private final Interpolator.SmoothInterpolator smooth;
    private final IntSupplier initialZoom, zoomPerStepPercent, maxSteps;

    public ZoomHelper(Interpolator.TransitionInterpolator transition, Interpolator.SmoothInterpolator smooth,
                      IntSupplier initialZoom, IntSupplier zoomPerStepPercent, IntSupplier maxSteps) {
        this.transition = transition;
        this.smooth = smooth;
        this.initialZoom = initialZoom;
        this.zoomPerStepPercent = zoomPerStepPercent;
        this.maxSteps = maxSteps;
    }

    /** Once per client tick, zooming or not, so the zoom-out keeps easing after release. */
    public void tick(boolean zooming, int steps) {
        transition.tick(zooming ? 1 : 0);
        // Clamped again, since the step limit may have been lowered since the steps were counted.
        smooth.tick(Math.max(0, Math.min(steps, maxSteps.getAsInt())));
    }

    /** Divisor for the FOV this frame: 1 when not zoomed. */
    public double getZoomDivisor(float tickDelta) {
        double full = initialZoom.getAsInt()
                * Math.pow(zoomPerStepPercent.getAsInt() / 100.0, smooth.value(tickDelta));
        return Math.max(1, 1 + (full - 1) * transition.value(tickDelta));
    }

    /**
     * Called while not zooming. Once the zoom-out has finished, the scroll smoothing jumps to its
     * goal, so the next zoom starts from the current step count instead of easing across it.
     */
    public void reset() {
        if (transition.atZero()) smooth.settle();
    }

    /** Back to no zoom at once. */
    public void setToZero() {
        transition.setTo(0);
        smooth.setTo(0);
    }
}

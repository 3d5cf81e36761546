package dev.weldera.aurora.zoom;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/** A value stepped once per client tick towards a goal and blended between ticks per frame. */
public abstract class Interpolator {
    protected double prev, cur;

    /** Advances one tick towards {@code goal}. */
    public void tick(double goal) {
        prev = cur;
        cur = step(goal);
    }

    protected abstract double step(double goal);

    public double value(float tickDelta) {
        return prev + (cur - prev) * tickDelta;
    }

    /** Jumps to {@code v} with no easing. */
    public void setTo(double v) {
        prev = cur = v;
    }

    /**
     * Eases between 0 and 1 with the chosen curves over the set seconds. A goal change midway
     * starts a new leg from the current value, taking the share of the time that is left to
     * cover, so the value never jumps.
     */
    public static final class TransitionInterpolator extends Interpolator {
        private final Supplier<TransitionType> in, out;
        private final DoubleSupplier inSeconds, outSeconds;
        private double from, goal, t = 1;

        public TransitionInterpolator(Supplier<TransitionType> in, Supplier<TransitionType> out,
                                      DoubleSupplier inSeconds, DoubleSupplier outSeconds) {
            this.in = in;
            this.out = out;
            this.inSeconds = inSeconds;
            this.outSeconds = outSeconds;
        }

        @Override
        protected double step(double target) {
            if (target != goal) {
                from = cur;
                goal = target;
                t = 0;
            }
            if (t >= 1) return goal;
            boolean rising = goal > from;
            double seconds = (rising ? inSeconds : outSeconds).getAsDouble() * Math.abs(goal - from);
            // One tick is 1/20 s.
            t = seconds <= 0 ? 1 : Math.min(1, t + 0.05 / seconds);
            return from + (goal - from) * (rising ? in : out).get().apply(t);
        }

        @Override
        public void setTo(double v) {
            super.setTo(v);
            from = goal = v;
            t = 1;
        }

        /** True once the value rests at 0. */
        boolean atZero() {
            return prev == 0 && cur == 0;
        }
    }

    /** Closes {@code factor} of the gap each tick: 1 is instant, small values are smooth. */
    public static final class SmoothInterpolator extends Interpolator {
        private final DoubleSupplier factor;
        private double goal;

        public SmoothInterpolator(DoubleSupplier factor) {
            this.factor = factor;
        }

        @Override
        protected double step(double target) {
            goal = target;
            double next = cur + (target - cur) * factor.getAsDouble();
            // Settles exactly once close, so the value does not creep forever.
            return Math.abs(target - next) < 1e-3 ? target : next;
        }

        /** Jumps to the last goal. */
        void settle() {
            setTo(goal);
        }
    }
}

package dev.weldera.aurora.module.setting;

/** A number in [min, max] on a grid of {@code increment} steps counted from min. */
public class NumberSetting extends Setting {
    private final double min;
    private final double max;
    private final double increment;
    private final double defaultValue;
    private double value;

    public NumberSetting(String name, double min, double max, double value, double increment) {
        super(name);
        this.min = min;
        this.max = max;
        this.increment = increment;
        this.defaultValue = value;
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public int getValueInt() {
        return (int) Math.round(value);
    }

    public float getValueFloat() {
        return (float) value;
    }

    /** Snaps to the nearest step, then clamps, so a slider drag or a hand-edited config stays valid. */
    public void setValue(double v) {
        if (increment > 0) v = min + Math.round((v - min) / increment) * increment;
        this.value = Math.max(min, Math.min(max, v));
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getIncrement() {
        return increment;
    }

    /** Where the value sits between min (0) and max (1). */
    public double getFraction() {
        return max > min ? (value - min) / (max - min) : 0;
    }

    @Override
    public void reset() {
        value = defaultValue;
    }
}

/*
 * Keeps an on/off value beside the value it was built with, which reset restores.
 */
package dev.weldera.aurora.module.setting;

/** An on/off switch. */
public class BooleanSetting extends Setting {
    private boolean value;
    private final boolean defaultValue;

    public BooleanSetting(String name, boolean value) {
        super(name);
        this.value = value;
        // Captured once, so setValue and toggle never move what reset returns to.
        this.defaultValue = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public void toggle() {
        value = !value;
    }

    @Override
    public void reset() {
        value = defaultValue;
    }
}

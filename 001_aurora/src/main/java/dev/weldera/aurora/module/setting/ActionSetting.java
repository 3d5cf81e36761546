package dev.weldera.aurora.module.setting;

import java.util.function.Supplier;

/**
 * A button-like setting: it holds no value and runs the bound action when
 * {@link #run()} is called. The label may be computed on each read.
 */
public final class ActionSetting extends Setting {
    private final Runnable action;
    private final Supplier<String> label;

    public ActionSetting(String name, String label, Runnable action) {
        this(name, () -> label, action);
    }

    public ActionSetting(String name, Supplier<String> label, Runnable action) {
        super(name);
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        // A null label supplier or a null supplied label both read as an empty string, so callers
        // never get null.
        if (label == null) {
            return "";
        }
        String s = label.get();
        return s == null ? "" : s;
    }

    public void run() {
        // A null action makes run do nothing.
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void reset() {
        // buttons have no persistent state
    }
}

package dev.weldera.aurora.module.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A named configurable value with an optional tab, nested child settings and
 * a visibility condition.
 */
public abstract class Setting {
    private final String name;
    private Supplier<Boolean> visibleWhen = () -> true;
    private String tab;

    protected Setting(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Restores the default value. */
    public abstract void reset();

    // --- which tab the setting lives on ---
    public String getTab() {
        return tab;
    }

    /**
     * Returns this for chaining. A null name leaves the setting with no tab.
     */
    public Setting tab(String name) {
        this.tab = name;
        return this;
    }

    // --- nested child settings ---
    private final List<Setting> children = new ArrayList<>();

    /**
     * Returns the live list, so changes made by callers change this setting's children.
     */
    public List<Setting> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Adds nested settings as children (null entries ignored). Returns this for chaining. */
    public Setting children(Setting... nested) {
        // Keeps argument order and does not skip a setting that is already a child.
        for (Setting s : nested) {
            if (s != null) {
                children.add(s);
            }
        }
        return this;
    }

    /** Visible only while this returns true. */
    public Setting visibleWhen(Supplier<Boolean> gate) {
        // Replaces any earlier gate rather than combining with it.
        this.visibleWhen = gate;
        return this;
    }

    public boolean isVisible() {
        // Evaluated on every call, so the result can change between calls.
        return visibleWhen.get();
    }

}

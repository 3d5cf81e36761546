/*
 * Keeps the choice as an ordinal into the constant array of the initial value's declaring class.
 * Setters, name lookup and cycling all just move that index, and reset restores the initial
 * ordinal.
 */
package dev.weldera.aurora.module.setting;

/** A choice among the constants of an enum, cycled in place. */
public class EnumSetting<E extends Enum<E>> extends Setting {
    private final E[] values;
    private final int defaultIndex;
    private int index;

    public EnumSetting(String name, E value) {
        super(name);
        this.values = value.getDeclaringClass().getEnumConstants();
        this.index = value.ordinal();
        this.defaultIndex = index;
    }

    public E getValue() {
        return values[index];
    }

    public String getValueName() {
        return values[index].name();
    }

    public void setValue(E value) {
        this.index = value.ordinal();
    }

    public void setByName(String name) {
        for (int i = 0; i < values.length; i++) {
            // An unknown name leaves the current choice unchanged.
            if (values[i].name().equals(name)) {
                this.index = i;
                return;
            }
        }
    }

    /** Cycles the choice; {@code dir} is +1 forward, -1 backward. */
    public void cycle(int dir) {
        // floorMod wraps in both directions: with three constants, index 0 and dir -1 gives 2.
        this.index = Math.floorMod(index + dir, values.length);
    }

    @Override
    public void reset() {
        this.index = defaultIndex;
    }
}

package dev.weldera.aurora.module.setting;

/** A line of text of at most {@code maxLength} chars; never null. */
public class StringSetting extends Setting {
    private final String defaultValue;
    private final int maxLength;
    private String value;

    public StringSetting(String name, String value) {
        this(name, value, Integer.MAX_VALUE);
    }

    public StringSetting(String name, String value, int maxLength) {
        super(name);
        this.maxLength = maxLength;
        this.defaultValue = value;
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    /** Null reads as empty; longer text is cut to the limit. */
    public void setValue(String v) {
        if (v == null) v = "";
        this.value = v.length() > maxLength ? v.substring(0, maxLength) : v;
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public void append(String s) {
        if (s != null) setValue(value + s);
    }

    public void backspace() {
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
    }

    @Override
    public void reset() {
        setValue(defaultValue);
    }
}

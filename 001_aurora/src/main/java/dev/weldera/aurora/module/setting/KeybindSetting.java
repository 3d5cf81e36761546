package dev.weldera.aurora.module.setting;

/**
 * A bound key: a GLFW key code, a mouse button number (0-7, as the options panel stores a
 * clicked button), or -1 for none.
 */
public class KeybindSetting extends Setting {
    private final int defaultKey;
    private int key;

    public KeybindSetting(String name, int key) {
        super(name);
        this.key = key;
        this.defaultKey = key;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public void reset() {
        key = defaultKey;
    }
}

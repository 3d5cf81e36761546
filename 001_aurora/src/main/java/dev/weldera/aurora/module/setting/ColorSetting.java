/*
 * Stores one packed ARGB int that the getters slice into channels with shifts and masks. Every
 * write goes through setARGB, so when alpha is disabled the top byte is always forced to 0xFF, and
 * reset returns to the constructor's value under the same rule.
 */
package dev.weldera.aurora.module.setting;

/** An ARGB color with alpha. {@link #hasAlpha()} false forces alpha to 0xFF. */
public class ColorSetting extends Setting {
    private int argb;
    private final boolean hasAlpha;
    private final int defaultArgb;

    public ColorSetting(String name, int argb) {
        this(name, argb, true);
    }

    public ColorSetting(String name, int argb, boolean hasAlpha) {
        super(name);
        this.hasAlpha = hasAlpha;
        // setARGB runs after hasAlpha is assigned, so the alpha rule already applies here, while
        // defaultArgb keeps the raw argument for reset to re-filter.
        setARGB(argb);
        this.defaultArgb = argb;
    }

    public boolean hasAlpha() {
        return hasAlpha;
    }

    public int getARGB() {
        return argb;
    }

    public int getRGB() {
        return argb & 0xFFFFFF;
    }

    public int getR() {
        return (argb >>> 16) & 0xFF;
    }

    public int getG() {
        return (argb >>> 8) & 0xFF;
    }

    public int getB() {
        return argb & 0xFF;
    }

    public int getA() {
        return (argb >>> 24) & 0xFF;
    }

    public void setARGB(int value) {
        if (!hasAlpha) {
            value = 0xFF000000 | (value & 0xFFFFFF);
        }
        this.argb = value;
    }

    public void setRGB(int r, int g, int b) {
        // setRGB keeps the current alpha; for example setRGB(255, 0, 0) on 0x80112233 gives
        // 0x80FF0000.
        int a = hasAlpha ? getA() : 0xFF;
        setARGB((a << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    @Override
    public void reset() {
        setARGB(defaultArgb);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An active status effect: type, duration (-1 = infinite) and amplifier. */
public class class_1293 {
    private final class_6880<class_1294.Type> type;
    private final int duration;
    private final int amplifier;
    private final boolean showIcon;

    public class_1293(class_6880<class_1294.Type> type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.showIcon = true;
    }

    public class_6880<class_1294.Type> method_5579() {
        return type;
    }

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    public boolean method_48559() {
        return duration == -1;
    }

    public boolean method_5592() {
        return showIcon;
    }
}

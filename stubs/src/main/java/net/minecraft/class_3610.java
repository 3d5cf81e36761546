// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Fluid state: which fluid (by tag), whether it is a source and its level. */
public class class_3610 {
    static final class_3610 EMPTY = new class_3610(null, false, 0);

    private final class_3486 fluid;
    private final boolean still;
    private final int level;

    class_3610(class_3486 fluid, boolean still, int level) {
        this.fluid = fluid;
        this.still = still;
        this.level = level;
    }

    public boolean method_15767(class_3486 tag) {
        return fluid != null && fluid == tag;
    }

    public boolean method_15771() {
        return still;
    }

    public int method_15761() {
        return level;
    }
}

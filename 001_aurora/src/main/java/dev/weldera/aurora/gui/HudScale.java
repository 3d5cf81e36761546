package dev.weldera.aurora.gui;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * One fixed scale for laying out and editing HUDs: a virtual unit is REF
 * window pixels, whatever the GUI scale is. Anything that measures or
 * positions a HUD goes through this.
 */
public final class HudScale {
    private HudScale() {}

    /** Window pixels per virtual unit. */
    public static final int REF = 2;

    /** Factor from virtual units to Minecraft GUI units. */
    public static float factor() {
        class_310 mc = class_310.method_1551();
        // Before a window exists there is no scaling.
        if (mc.method_22683() == null) return 1f;
        // At least 1, so this never divides by zero. GUI scale 4 gives a factor of 0.5, and GUI
        // scale 1 gives 2.
        int sf = Math.max(1, mc.method_22683().method_4495());
        return (float) REF / sf;
    }

    /** The screen in virtual units - what every position is bounded by. */
    public static int width() {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) return 0;
        // Window pixels divided by REF: a 1920-pixel window is 960 units wide. Returns 0 with no
        // window.
        return Math.round(mc.method_22683().method_4480() / (float) REF);
    }

    public static int height() {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) return 0;
        return Math.round(mc.method_22683().method_4507() / (float) REF);
    }

    /** Enters virtual units: everything drawn between push and pop is drawn at
     *  REF, whatever the GUI scale happens to be. */
    public static void push(class_332 ctx) {
        // Every push needs a pop on the same context. One virtual unit then spans k GUI units,
        // which is REF window pixels.
        float k = factor();
        ctx.method_51448().pushMatrix();
        ctx.method_51448().scale(k, k);
    }

    public static void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
    }

    /** From GUI units - what mouse events deliver - into virtual units. */
    public static double toVirtual(double guiCoord) {
        float k = factor();
        return k == 0f ? guiCoord : guiCoord / k;
    }

    /** And back to GUI units. */
    public static double toGui(double virtualCoord) {
        return virtualCoord * factor();
    }
}

/*
 * Works out a separate scale factor for class_465 screens from GuiTweaksModule's inventory scale
 * value, and converts sizes and clicks into that scaled space. tick compares the wanted value with
 * the last one seen. On a change, it calls method_25410 on the open class_465 with the window's
 * method_4486 and method_4502 values so the screen lays itself out again; invalidate forces this.
 * The rendering flag is only stored here for callers.
 */
package dev.weldera.aurora.hud;

import dev.weldera.aurora.mixins.HandledScreenSizeAccessor;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_1041;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;

/** separate gui scale for container screens ("InventoryScale" setting): 0 = off, any other number is the wanted gui scale */
public final class InventoryScale {
    private InventoryScale() {}

    private static boolean rendering;

    /**
     * Starting at -1 makes the first tick with any other wanted value trigger a relayout.
     */
    private static int lastWanted = -1;

    public static void tick() {
        int w = wanted();
        if (w != lastWanted) { lastWanted = w; relayout(); }
    }

    public static void invalidate() {
        // Because lastWanted is reset to -1, the next tick sees a change and lays out once more
        // after this immediate relayout.
        lastWanted = -1;
        relayout();
    }

    private static int wanted() {
        GuiTweaksModule m = GuiTweaksModule.get();
        // A missing module counts as 0 (off). The setting is truncated to an int, so 2.9 becomes
        // 2.
        return m == null ? 0 : (int) m.inventoryScaleValue();
    }

    private static void relayout() {
        class_310 mc = class_310.method_1551();
        class_437 s = mc.field_1755;
        // Only class_465 screens are laid out again, and only when method_22683 is non-null.
        if (s instanceof class_465<?> && mc.method_22683() != null) {
            s.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        }
    }

    /** the factor = how many native gui units one scaled unit is; 1 = off */
    public static float factor() {
        int want = wanted();
        if (want <= 0) return 1f;
        class_1041 w = class_310.method_1551().method_22683();
        if (w == null) return 1f;
        // k is the wanted value divided by the window's method_4495, with a floor of 1. For
        // example, want 2 against 4 gives k = 0.5.
        float k = (float) want / Math.max(1, w.method_4495());
        // clamp so the container's background (plus a margin) still fits the window
        float bw = 176f, bh = 166f;
        if (class_310.method_1551().field_1755 instanceof class_465<?> hs) {
            HandledScreenSizeAccessor acc = (HandledScreenSizeAccessor) hs;
            bw = Math.max(1, acc.aurora$bgWidth());
            bh = Math.max(1, acc.aurora$bgHeight());
        }
        // The cap keeps the background plus 16 px inside the window. With method_4486 480,
        // method_4502 270 and a 176x166 background: 480/192 = 2.5 and 270/182 ≈ 1.48, so the cap
        // is 1.48. The final result never drops below 0.25.
        float max = Math.min(w.method_4486() / (bw + 16f), w.method_4502() / (bh + 16f));
        return Math.max(0.25f, Math.min(k, max));
    }

    public static boolean applies() {
        // When the setting is off, factor returns exactly 1, so applies is false.
        return class_310.method_1551().field_1755 instanceof class_465 && factor() != 1f;
    }

    public static double toVirtual(double gui) { return gui / factor(); }

    /**
     * The size is rounded up so it never comes out short: 100 / 1.5 = 66.67 becomes 67.
     */
    public static int toVirtualSize(int gui) { return (int) Math.ceil(gui / factor()); }

    public static class_11909 toVirtual(class_11909 click) {
        // Both coordinates are divided by the factor, and the third component is passed through
        // unchanged.
        return new class_11909(click.comp_4798() / factor(), click.comp_4799() / factor(), click.comp_4800());
    }

    public static boolean isRendering() { return rendering; }
    public static void setRendering(boolean value) { rendering = value; }
}

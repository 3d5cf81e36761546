package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

/**
 * Totem Tweaks. It scales the first-person totem (Totem size) and the pop
 * animation (Pop size), can centre the pop (Centre the pop) and sets how long
 * the pop lasts (Pop duration).
 */
public final class TotemTweaksModule extends dev.weldera.aurora.module.Module {

    /**
     * Set by the constructor. get() returns it so render hooks can read the settings.
     */
    private static TotemTweaksModule instance;

    /** The live instance, or {@code null} before the first construction. */
    public static TotemTweaksModule get() { return instance; }

    private final NumberSetting handSize = new NumberSetting("Totem size", 0.05, 3.0, 1.0, 0.05);
    private final NumberSetting popSize = new NumberSetting("Pop size", 0.05, 4.0, 1.0, 0.05);
    private final BooleanSetting centrePop = new BooleanSetting("Centre the pop", false);
    /** How long the pop animation holds, in ticks. */
    private final NumberSetting popTicks = new NumberSetting("Pop duration", 10, 120, 40, 5);

    public TotemTweaksModule() {
        super("Totem Tweaks", "Resize the totem and its pop", Category.RENDER, false);
        instance = this;
        addSettings(handSize, popSize, popTicks, centrePop);
    }

    /** Hand-item scale; {@code 1.0F} is vanilla. */
    public float handScale() {
        return (float) handSize.getValue();
    }

    /** Pop-overlay scale; {@code 1.0F} is vanilla. */
    public float popScale() {
        return (float) popSize.getValue();
    }

    /** Whether the pop is centred. */
    public boolean centrePop() {
        return centrePop.getValue();
    }

    /** How long the pop overlay holds, in ticks. */
    public int popTicks() {
        return popTicks.getValueInt();
    }

    /** Whether the first-person hand scale is active. */
    public boolean scalesHand() {
        // A size within 0.001 of 1.0 counts as vanilla, so float rounding of the double setting
        // never turns scaling on by itself. A disabled module never scales.
        return isEnabled() && Math.abs(handScale() - 1.0F) > 0.001F;
    }

    /** Whether the pop scale is active. */
    public boolean scalesPop() {
        // Same tolerance as the hand check, applied to the pop size.
        return isEnabled() && Math.abs(popScale() - 1.0F) > 0.001F;
    }
}

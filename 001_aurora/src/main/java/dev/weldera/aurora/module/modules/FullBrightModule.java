package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.mixins.SimpleOptionAccessor;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_310;

/**
 * Raises the gamma option to the Brightness setting while enabled, restoring the prior
 * value on disable.
 *
 * <p>Restore works by capturing the gamma in effect when the module toggles on and
 * writing it back on off.
 */
public final class FullBrightModule extends Module {

    private final NumberSetting brightness =
            new NumberSetting("Brightness", 1, 15, 10, 1);

    /**
     * Null means nothing is captured. A boxed Double keeps that distinct from any real gamma.
     */
    private Double savedGamma;

    public FullBrightModule() {
        super("Fullbright", "Max brightness everywhere", Category.RENDER, false);
        addSettings(brightness);
    }

    @Override
    public void onEnable() {
        class_310 mc = class_310.method_1551();
        // Captured only while null, so a second enable before a disable cannot overwrite the
        // original with the raised value.
        if (mc.field_1690 != null && savedGamma == null) {
            savedGamma = (Double) mc.field_1690.method_42473().method_41753();
        }
    }

    @Override
    public void onDisable() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 != null && savedGamma != null) {
            setGamma(mc, savedGamma);
        }
        // Cleared even when options are missing, so the next enable captures afresh.
        savedGamma = null;
    }

    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null) return;
        // Written every tick, so slider changes apply within a tick and override any other gamma
        // change while enabled.
        setGamma(mc, brightness.getValue());
    }

    private static void setGamma(class_310 mc, double value) {
        // Bypass setValue's range check so values above the stock maximum are kept.
        ((SimpleOptionAccessor) mc.field_1690.method_42473()).aurora$setValueUnchecked(value);
    }
}

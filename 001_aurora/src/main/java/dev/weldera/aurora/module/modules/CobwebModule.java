package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_310;

/**
 * Makes cobwebs see-through. The opacity is baked in on a resource reload, which is
 * only triggered when the baked value no longer matches the live one.
 */
public final class CobwebModule extends Module {

    /**
     * Set by the constructor; get() returns null until the module has been constructed.
     */
    private static CobwebModule instance;

    public static CobwebModule get() {
        return instance;
    }

    private final NumberSetting opacity =
            new NumberSetting("Opacity", 0, 100, 35, 1);

    private volatile boolean dirty;
    /** Opacity last baked in; NaN when never. Compared to the live value. */
    private volatile double baked = Double.NaN;

    public CobwebModule() {
        super("Translucent Cobweb", "See through cobwebs", Category.RENDER, true);
        instance = this;
        addSettings(opacity);
    }

    public double getAlpha() {
        // Maps the 0 to 100 setting onto 0.0 to 1.0, for example 35 gives 0.35, clamped at both
        // ends.
        return Math.max(0.0, Math.min(1.0, opacity.getValue() / 100.0));
    }

    /** Opacity the cobweb colour is actually baked at: live opacity while enabled, else opaque. */
    private double effective() {
        return isEnabled() ? getAlpha() : 1.0;
    }

    /** Records what is currently baked, so the reconcile below is a no-op. */
    public void markBaked() {
        baked = effective();
    }

    /** True if the baked alpha disagrees with the live value. */
    private boolean stale() {
        if (!Aurora.booted) return false;
        // A NaN baked value means nothing was baked yet, so it is stale. The 1e-9 tolerance
        // absorbs floating-point noise.
        return Double.isNaN(baked) || Math.abs(effective() - baked) > 1.0e-9;
    }

    @Override
    public void onEnable() {
        if (stale()) reloadNow();
    }

    @Override
    public void onDisable() {
        if (stale()) reloadNow();
    }

    @Override
    public void onSettingsChanged() {
        // Changes before boot are ignored. After boot they only set the flag, and the reload waits
        // for consumeDirty.
        if (Aurora.booted) dirty = true;
    }

    /**
     * Reloads if an opacity change is pending and the value is genuinely stale. The
     * staleness check is what stops a value-preserving settings change from reloading.
     */
    public void consumeDirty() {
        if (!dirty) return;
        // Cleared before the check, so a value-preserving change does not stay pending.
        dirty = false;
        if (stale()) reloadNow();
    }

    /** Cancels a pending cobweb reload without firing it. */
    public void dropDirty() {
        dirty = false;
    }

    private void reloadNow() {
        dirty = false;
        if (!Aurora.booted) return;
        // Recorded even when no reload can be requested below, so later stale() checks compare
        // against this value.
        baked = effective();
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.method_1478() != null) {
            mc.method_1521();
        }
    }
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.gui.PresetsScreen;
import dev.weldera.aurora.module.Category;

import net.minecraft.class_310;

/** Host for the profiles manager; its "toggle" opens the manager screen instead of flipping
 *  an on/off state. */
public final class PresetsModule extends dev.weldera.aurora.module.Module {
    private static PresetsModule instance;

    public static PresetsModule get() { return instance; }

    public PresetsModule() {
        super("Profiles", "Snapshots of your setup", Category.MISC, false);
        instance = this;
    }

    /**
     * Never flips the enabled state; every toggle opens a new manager screen.
     */
    @Override
    public void toggle() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new PresetsScreen());
    }
}

/*
 * Holds a single Transparent toggle for the inventory player preview, reached through a static
 * instance set by the constructor.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;

public final class HidePlayerModelModule extends dev.weldera.aurora.module.Module {

    private static HidePlayerModelModule instance;

    public static HidePlayerModelModule get() {
        return instance;
    }

    private final BooleanSetting transparent = new BooleanSetting("Transparent", false);

    public HidePlayerModelModule() {
        super("Hide Inventory Model", "Hide inventory preview", Category.PLAYER, false);
        instance = this;

        addSettings(transparent);
    }

    /**
     * Returns the setting whether or not the module is enabled, so callers must check isEnabled
     * separately.
     */
    public boolean transparent() {
        return transparent.getValue();
    }
}

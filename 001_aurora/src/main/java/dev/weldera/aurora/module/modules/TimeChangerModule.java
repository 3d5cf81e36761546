package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Client-side (visual) time of day. Purely client: no packets, no server effect - other players still see their own
 * time. Each tick it just writes the chosen time into the level your client has loaded.
 */
public final class TimeChangerModule extends dev.weldera.aurora.module.Module {

    private static TimeChangerModule instance;
    public static TimeChangerModule get() { return instance; }

    public enum TimePreset { Day, Noon, Sunset, Night, Custom }

    private final EnumSetting<TimePreset> preset = new EnumSetting<>("Time", TimePreset.Day);
    /**
     * Range 0 to 24000 ticks, default 6000, step 100.
     */
    private final NumberSetting custom = new NumberSetting("Custom ticks", 0.0, 24000.0, 6000.0, 100.0);

    public TimeChangerModule() {
        super("Time Changer", "Override world time", Category.RENDER, false);
        instance = this;
        addSettings(preset, custom);
        custom.visibleWhen(() -> preset.getValue() == TimePreset.Custom);
    }

    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        // No world loaded, so nothing to write.
        if (level == null) return;
        // Presets are fixed tick values within the 0 to 24000 day.
        long t = switch (preset.getValue()) {
            case Day -> 1000L;
            case Noon -> 6000L;
            case Sunset -> 12000L;
            case Night -> 18000L;
            // The cast drops any fraction of the setting.
            case Custom -> (long) custom.getValue();
        };
        // Client-side level: setting the clock here only affects this client's render.
        level.method_29089(level.method_75260(), t, false);
    }
}

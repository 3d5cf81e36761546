/*
 * Forces two float levels on the client world, through method_8519 and method_8496, from the
 * chosen preset on every tick while enabled, so any other change to them is overwritten within a
 * tick; disabling sets both to 0, as the Clear preset does.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.EnumSetting;

import net.minecraft.class_310;
import net.minecraft.class_638;

public final class WeatherChangerModule extends Module {

    private static WeatherChangerModule instance;

    public static WeatherChangerModule get() {
        return instance;
    }

    public enum WeatherPreset { Clear, Rain, Thunder }

    private final EnumSetting<WeatherPreset> preset = new EnumSetting<>("Weather", WeatherPreset.Clear);

    public WeatherChangerModule() {
        super("Weather Changer", "Override world weather", Category.RENDER, false);
        instance = this;
        addSettings(preset);
    }

    @Override
    public void onDisable() {
        class_638 world = class_310.method_1551().field_1687;
        // A null world is simply skipped; nothing is kept to apply later.
        if (world == null) {
            return;
        }
        world.method_8519(0f);
        world.method_8496(0f);
    }

    @Override
    public void onTick() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        WeatherPreset value = preset.getValue();
        // Clear sets both levels to 0, Rain sets only the first to 1, and Thunder sets both to 1.
        switch (value) {
            case Clear -> {
                world.method_8519(0f);
                world.method_8496(0f);
            }
            case Rain -> {
                world.method_8519(1f);
                world.method_8496(0f);
            }
            case Thunder -> {
                world.method_8519(1f);
                world.method_8496(1f);
            }
        }
    }
}

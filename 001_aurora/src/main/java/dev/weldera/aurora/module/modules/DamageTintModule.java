package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.render.DamageTint;

import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Restyles the hurt flash. The overlay's colour is what {@code DamageTint} reads; this
 * module's settings decide that colour and whether it cycles through the rainbow.
 */
public final class DamageTintModule extends Module {

    private static DamageTintModule instance;

    /**
     * Returns null until the module has been constructed.
     */
    public static DamageTintModule get() {
        return instance;
    }

    /** Which vanilla parts should also take the tint. */
    public enum Armor {
        /** Skin only (vanilla behaviour). */
        None,
        /** Armor pieces go the flash colour too. */
        Armor,
        /** Armor and armor trims go the flash colour. */
        ArmorAndTrims
    }

    /**
     * One colour for the whole flash.
     */
    private final ColorSetting color =
            new ColorSetting("Color", 0x4DFF0000);
    private final BooleanSetting chroma =
            new BooleanSetting("Chroma", false);
    // Chroma cycle speed.
    private final NumberSetting speed =
            new NumberSetting("Speed", 0.05, 1.0, 0.25, 0.05);
    private final EnumSetting<Armor> armor =
            new EnumSetting<>("Armor", Armor.None);

    public DamageTintModule() {
        super("Damage Tint", "Recolor the hurt flash", Category.COMBAT, false);
        instance = this;
        addSettings(color, chroma, speed, armor);
        // Speed is nested under the chroma toggle.
        chroma.children(speed);
    }

    @Override
    public void onEnable() {
        // Enable, disable and settings changes all republish, so the flash follows the current
        // state without waiting for the HUD pass.
        DamageTint.refresh();
    }

    @Override
    public void onDisable() {
        DamageTint.refresh();
    }

    @Override
    public void onSettingsChanged() {
        DamageTint.refresh();
    }

    @Override
    public void onHudRender(class_332 ctx) {
        // Chroma is the one input here that changes while everything else stands
        // still - the colour has to be republished every frame for it to move.
        DamageTint.sync();
    }

    /** True while the module is enabled and owns the flash. */
    public boolean flashActive() {
        return isEnabled();
    }

    /** The flash fill as ARGB - the one colour the whole flash is drawn in. */
    public int flashColorArgb() {
        if (!chroma.getValue()) {
            return color.getARGB();
        }
        // The hue advances millis * speed / 2 degrees. Speed 0.25 turns 0.125 degrees per ms, a
        // full cycle every 2880 ms; speed 1.0 cycles every 720 ms.
        float hue = (float)((System.currentTimeMillis() * speed.getValue() / 2.0) % 360.0 / 360.0);
        // The alpha comes from the colour setting, so chroma changes only the hue.
        return class_3532.method_60599(hue, 1.0f, 1.0f, color.getA());
    }

    /** True: the worn armor pieces go the flash colour too. */
    public boolean tintArmor() {
        // Both Armor and ArmorAndTrims tint armor. Trims need ArmorAndTrims.
        return isEnabled() && armor.getValue() != Armor.None;
    }

    /** True: the trims ride along with the armor because the user asked for that. */
    public boolean tintTrims() {
        return isEnabled() && armor.getValue() == Armor.ArmorAndTrims;
    }
}

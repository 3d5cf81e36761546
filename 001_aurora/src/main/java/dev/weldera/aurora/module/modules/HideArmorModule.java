/*
 * Decides whether armor in a given equipment slot is hidden, applied to the local player or to
 * others through the Self and Others toggles. hidesAny lets callers skip per-slot checks when
 * nothing would be hidden.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;

import net.minecraft.class_1304;

public final class HideArmorModule extends dev.weldera.aurora.module.Module {

    private static HideArmorModule instance;

    public static HideArmorModule get() {
        return instance;
    }

    private final BooleanSetting helmet = new BooleanSetting("Hide Helmet", false);
    private final BooleanSetting chest = new BooleanSetting("Hide Chestplate", false);
    private final BooleanSetting legs = new BooleanSetting("Hide Leggings", false);
    private final BooleanSetting boots = new BooleanSetting("Hide Boots", false);
    private final BooleanSetting self = new BooleanSetting("Self", true);
    private final BooleanSetting others = new BooleanSetting("Others", true);

    public HideArmorModule() {
        super("Hide Armor", "Hide armor by slot", Category.PLAYER, false);
        instance = this;
        addSettings(helmet, chest, legs, boots, self, others);
    }

    public boolean hidesAny(boolean isLocalPlayer) {
        if (!isEnabled()) return false;
        // The target check comes first: with Self off, the local player is never affected,
        // whatever the slot toggles say.
        if (isLocalPlayer ? !self.getValue() : !others.getValue()) return false;
        return helmet.getValue() || chest.getValue() || legs.getValue() || boots.getValue();
    }

    public boolean hides(class_1304 slot, boolean isLocalPlayer) {
        if (!isEnabled()) return false;
        if (isLocalPlayer ? !self.getValue() : !others.getValue()) return false;

        // Only the four mapped slots can be hidden. Any other slot value returns false.
        return switch (slot) {
            case field_6169 -> helmet.getValue();
            case field_6174 -> chest.getValue();
            case field_6172 -> legs.getValue();
            case field_6166 -> boots.getValue();
            default -> false;
        };
    }
}

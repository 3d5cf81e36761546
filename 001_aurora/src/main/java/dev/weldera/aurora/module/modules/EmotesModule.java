/*
 * Checks every tick whether the emote key from AuroraKeys is held and, if field_1724 is set, opens
 * EmoteWheelScreen with that key; an action setting opens EmotePoseEditorScreen.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.gui.EmotePoseEditorScreen;
import dev.weldera.aurora.gui.EmoteWheelScreen;
import dev.weldera.aurora.input.AuroraKeys;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.util.KeyUtil;

import net.minecraft.class_310;

/**
 * Hold a key to pop the emote wheel.
 */
public final class EmotesModule extends Module {

    private static EmotesModule instance;

    public static EmotesModule get() {
        return instance;
    }

    private final ActionSetting poseEditor =
            new ActionSetting("Edit pose", "Open", EmotePoseEditorScreen::open);

    public EmotesModule() {
        super("Emotes", "Hold a key for the emote wheel", Category.PLAYER, true);
        instance = this;
        addSettings(poseEditor);
    }

    @Override
    public void onTick() {
        // Returns early when disabled, so polling stops even if onTick is still called for a
        // disabled module.
        if (!isEnabled()) return;
        int key = AuroraKeys.emoteCode();
        // An emoteCode of -1 ends the tick before any key query is made.
        if (key == -1) return;
        if (!KeyUtil.isKeyPressedInGame(key)) return;
        // Do nothing while F3 (key code 292) is held.
        if (KeyUtil.isKeyPressed(292)) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        mc.method_1507(new EmoteWheelScreen(key));
    }
}

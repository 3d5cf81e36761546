// Stand-in for Fabric API (not served by any registry here): only what Aurora calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    /** The screen's live widget list: adding to it puts a widget on the screen. */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.buttons();
    }
}

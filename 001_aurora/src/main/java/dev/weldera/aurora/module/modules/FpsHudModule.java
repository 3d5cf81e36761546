/*
 * Shows the frame count from method_47599 as a single HUD line, fetched fresh on every lines()
 * call.
 */
package dev.weldera.aurora.module.modules;

import java.util.List;

import net.minecraft.class_310;

/**
 * Frame rate readout.
 */
public final class FpsHudModule extends TextHud {

    public FpsHudModule() {
        super("FPS", "Framerate readout", "fps", 4, 4);
    }

    @Override
    protected List<String> lines() {
        return List.of(class_310.method_1551().method_47599() + " FPS");
    }
}

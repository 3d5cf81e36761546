/*
 * Turns the ClickTracker rates for indices 0 and 1 into HUD lines, one per enabled toggle, so each
 * line can be hidden on its own.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.input.ClickTracker;
import dev.weldera.aurora.module.setting.BooleanSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Left/right click rate, read from {@link ClickTracker}.
 */
public final class CpsHudModule extends TextHud {

    private final BooleanSetting left  = new BooleanSetting("Left button", true);
    private final BooleanSetting right = new BooleanSetting("Right button", true);

    public CpsHudModule() {
        super("CPS", "Clicks per second readout", "cps", 4, 16);
        addSettings(left, right);
    }

    @Override
    protected List<String> lines() {
        // Capacity 2 is the most lines the two toggles can add; with both off the list comes back
        // empty.
        List<String> out = new ArrayList<>(2);
        if (left.getValue()) {
            // Index 0 feeds the left-button line and index 1 the right.
            out.add("LMB: " + ClickTracker.cps(0) + " CPS");
        }
        if (right.getValue()) {
            out.add("RMB: " + ClickTracker.cps(1) + " CPS");
        }
        return out;
    }

    /** Two lines regardless of settings. */
    @Override
    protected List<String> placeholder() {
        return List.of("LMB: 0 CPS", "RMB: 0 CPS");
    }
}

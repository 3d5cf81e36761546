package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.EnumSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

// Always-sprint and held-status readouts. Enabling Always sprint forces the
// sprint key while forward is held; the force is dropped as soon as the toggle
// is turned off or the module is disabled.
public final class SprintModule extends TextHud {

    public enum Style { Full, Short }

    private final EnumSetting<Style> style = new EnumSetting<>("Style", Style.Short);
    private final BooleanSetting showSprint = new BooleanSetting("Show sprinting", true);
    private final BooleanSetting showSneak = new BooleanSetting("Show sneaking", false);
    private final BooleanSetting showSwim = new BooleanSetting("Show swimming", true);
    private final BooleanSetting alwaysSprint = new BooleanSetting("Always sprint", false);

    /** True while this module is the one pinning the sprint key. */
    private boolean forcing;

    public SprintModule() {
        super("Sprint", "Sprint and sneak readout, with hold to sprint", "sprint", 4, 40);
        addSettings(style, showSprint, showSneak, showSwim, alwaysSprint);
    }

    /** Holds sprint while Always sprint is on, forward is held and no screen is open. */
    @Override
    public void onTick() {
        class_310 mc = class_310.method_1551();
        // Only force in-game with no screen open and while moving forward.
        boolean want = alwaysSprint.getValue() && mc.field_1724 != null && mc.field_1755 == null
                && mc.field_1690.field_1894.method_1434();
        if (want) {
            // The key is forced only when it is not already down.
            if (!mc.field_1690.field_1867.method_1434()) mc.field_1690.field_1867.method_23481(true);
            // This is set even when the key was already down, so release later decides from the
            // physical key.
            forcing = true;
        } else if (forcing) {
            // Releases once, on the first tick the conditions stop holding.
            release();
        }
    }

    /** Releases the forced key the instant the module is disabled. */
    @Override
    public void onDisable() {
        if (forcing) release();
    }

    /** Untoggling Always sprint releases the key right away. */
    @Override
    public void onSettingsChanged() {
        if (forcing && !alwaysSprint.getValue()) release();
    }

    private void release() {
        // Cleared first, so a repeated call from another path does nothing further.
        forcing = false;
        class_310 mc = class_310.method_1551();
        class_304 sprint = mc.field_1690.field_1867;
        if ((Boolean) mc.field_1690.method_42450().method_41753()) {
            // Toggle-sprint keeps its current state: a press would flip it.
        } else if (!physicallyDown(sprint)) {
            // Hold-sprint: let go of the key unless its physical key is held.
            sprint.method_23481(false);
        }
    }

    /** True when the sprint key's bound physical key is genuinely held. */
    private static boolean physicallyDown(class_304 binding) {
        class_3675.class_306 key = class_3675.method_15981(binding.method_1428());
        // Only one input type is checked. Anything else, or a key with field_16237's code, counts
        // as not held, so release lets go of the key.
        if (key.method_1442() != class_3675.class_307.field_1668
                || key.method_1444() == class_3675.field_16237.method_1444()) return false;
        return class_3675.method_15987(class_310.method_1551().method_22683(), key.method_1444());
    }

    @Override
    protected List<String> lines() {
        class_310 mc = class_310.method_1551();
        // At most two lines are added: one for sprint or swim, one for sneak.
        List<String> out = new ArrayList<>(2);
        boolean full = style.getValue() == Style.Full;
        boolean swimming = showSwim.getValue() && mc.field_1724.method_5681();

        // Forcing takes precedence over the other sprint and swim labels.
        if (showSprint.getValue() && forcing) {
            // Being forced by Always sprint, so name it instead of pretending the
            // player is holding the key.
            out.add("Auto Sprint");
        } else if (showSprint.getValue() && mc.field_1690.field_1867.method_1434() || (!full && swimming)) { // Short: swim draws on sprint's line
            out.add(full
                    ? "Sprint " + ((Boolean) mc.field_1690.method_42450().method_41753() ? "Toggled" : "Held")
                    : (swimming ? "Swimming" : "Sprinting"));
        }

        if (showSneak.getValue() && mc.field_1690.field_1832.method_1434())
            out.add(full
                    ? "Sneak " + ((Boolean) mc.field_1690.method_42449().method_41753() ? "Toggled" : "Held")
                    : "Sneaking");

        return out;
    }

    @Override
    protected List<String> placeholder() {
        // A single sample line in the chosen style, used as the placeholder.
        return List.of(style.getValue() == Style.Full ? "Sprint Held" : "Sprinting");
    }
}

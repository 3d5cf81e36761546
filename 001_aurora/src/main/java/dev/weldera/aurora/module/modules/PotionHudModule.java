/*
 * Lists the local player's active status effects as HUD lines with a level suffix and remaining
 * time, with an optional icon per line. lines() rebuilds the text and, in the same pass, a
 * parallel icon list. icon(i) reads that list by index, so it returns what the latest lines() call
 * collected. hidesVanilla only exposes a flag for other code to read.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.setting.BooleanSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;

/** Active status effects with timers. Optionally draws each effect's icon on the left,
 *  with a setting to hide vanilla's on-screen effect icons. */
public final class PotionHudModule extends TextHud {
    private static PotionHudModule instance;
    /**
     * Indexed by amplifier: 0 adds nothing, and 1 to 5 give II to VI. An amplifier of 6 or more
     * gets no suffix.
     */
    private static final String[] ROMAN = {"", " II", " III", " IV", " V", " VI"};

    private final BooleanSetting showIcons = new BooleanSetting("Icons", true);
    private final BooleanSetting hideVanilla = new BooleanSetting("Hide vanilla icons", true);

    /** Effect sprites parallel to the lines from the latest lines() call. */
    private final List<class_2960> icons = new ArrayList<>();

    public PotionHudModule() {
        super("Potion HUD", "Active effect timers", "potion", 4, 44);
        instance = this;
        addSettings(showIcons, hideVanilla);
    }

    public static PotionHudModule get() { return instance; }

    /** True while vanilla's effect-icon list should be suppressed. */
    public boolean hidesVanilla() { return hideVanilla.getValue(); }

    @Override
    protected List<String> lines() {
        // Cleared first so icon indices stay aligned with the returned lines, including the empty
        // list returned when there is no player.
        icons.clear();
        class_1657 p = class_310.method_1551().field_1724;
        if (p == null) return List.of();
        List<String> out = new ArrayList<>();
        for (class_1293 e : p.method_6026()) {
            String name = e.method_5579().comp_349().method_5560().getString();
            int amp = e.method_5578();
            if (amp > 0 && amp < ROMAN.length) name += ROMAN[amp];
            // Two spaces separate the name from the time; an effect flagged infinite shows ∞
            // instead of a countdown.
            out.add(name + "  " + (e.method_48559() ? "∞" : time(e.method_5584())));
            icons.add(class_329.method_71644(e.method_5579()));
        }
        return out;
    }

    @Override
    protected List<String> placeholder() {
        return List.of("Speed II  0:30", "Strength  1:45");
    }

    @Override
    protected class_2960 icon(int i) {
        // An index past the collected icons yields null rather than throwing.
        return showIcons.getValue() && i < icons.size() ? icons.get(i) : null;
    }

    @Override
    protected int iconWidth() { return showIcons.getValue() ? 15 : 0; }

    /**
     * Converts ticks at 20 per second to m:ss, for example 2100 ticks → 105 s → "1:45". Minutes
     * are not capped, so 72000 ticks shows as "60:00".
     */
    private static String time(int ticks) {
        int s = ticks / 20;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}

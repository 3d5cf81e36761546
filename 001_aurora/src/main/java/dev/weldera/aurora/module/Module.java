package dev.weldera.aurora.module;

import com.google.gson.JsonObject;

import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A switchable feature with a name, a category and a list of settings. The toggle key is one of
 * the settings, so the options panel shows it and the config saves it with the rest.
 */
public abstract class Module {
    protected final class_310 mc = class_310.method_1551();

    private final String name;
    private final String description;
    private final Category category;
    private boolean enabled;
    private final KeybindSetting toggleKey = new KeybindSetting("Keybind", -1);
    /** Declaration order: the order the options panel lists them and the config keys them. */
    private final List<Setting> settings = new ArrayList<>();

    protected Module(String name, String description, Category category, boolean enabledByDefault) {
        this.name = name;
        this.description = description;
        this.category = category;
        // Set without onEnable: the subclass's fields are not initialised yet during this call.
        this.enabled = enabledByDefault;
        settings.add(toggleKey);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable only when the state actually changes. */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void toggle() {
        setEnabled(!enabled);
    }

    public KeybindSetting getToggleKey() {
        return toggleKey;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    protected void addSettings(Setting... s) {
        Collections.addAll(settings, s);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onTick() {
    }

    public void onHudRender(class_332 ctx) {
    }

    public void onSettingsChanged() {
    }

    /** Module state beyond its settings, saved under "extra" in the config. */
    public void writeExtra(JsonObject json) {
    }

    public void readExtra(JsonObject json) {
    }

    /**
     * Resets the settings shown on {@code tab} (all of them when null), nested ones included. Like
     * the options panel, settings without a tab count as on every tab, and a nested setting goes
     * with its parent.
     */
    public void resetDefaults(String tab) {
        Set<Setting> nested = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Setting s : settings) nested.addAll(s.getChildren());
        for (Setting s : settings) {
            if (nested.contains(s)) continue;
            if (tab == null || s.getTab() == null || tab.equals(s.getTab())) resetDeep(s);
        }
        resetHudDefaults(tab);
    }

    /** Resets a setting and everything nested under it. */
    public static void resetDeep(Setting s) {
        s.reset();
        for (Setting c : s.getChildren()) resetDeep(c);
    }

    /** Hook for HUD state that lives outside the settings; {@code tab} as in resetDefaults. */
    protected void resetHudDefaults(String tab) {
    }
}

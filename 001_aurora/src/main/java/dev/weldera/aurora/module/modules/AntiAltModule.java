/*
 * Keeps a replacement display name and a skin fetched for another username, and hands them out
 * only while the module is enabled. Enabling and each settings change call refetchSkinIfNeeded,
 * which starts an asynchronous SkinFetcher lookup whose callback fills volatile fields read by
 * spoofedSkin. replaceInChat and the static replaceUsername swap the string from
 * class_310.method_1551().method_1548().method_1676() for the chosen name.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.StringSetting;
import dev.weldera.aurora.util.Names;
import dev.weldera.aurora.util.SkinFetcher;
import dev.weldera.aurora.util.TextReplacer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_8685;

public final class AntiAltModule extends dev.weldera.aurora.module.Module {

    private static AntiAltModule instance;

    public static AntiAltModule get() {
        return instance;
    }

    private final StringSetting name = new StringSetting("Name", "", 16);

    private final StringSetting skinName = new StringSetting("Skin Username", "", 16);

    /**
     * Written from the fetch callback and read elsewhere, hence volatile; fetchedFor holds the
     * trimmed name most recently requested.
     */
    private volatile net.minecraft.class_8685 skinTextures;
    private volatile String fetchedFor = "";
    private volatile boolean fetchSucceeded;

    public AntiAltModule() {
        super("Anti Alt", "Spoof name and skin", Category.PLAYER, false);
        instance = this;
        addSettings(name, skinName);
    }

    @Override
    public void onEnable() {
        refetchSkinIfNeeded();
    }

    @Override
    public void onSettingsChanged() {
        refetchSkinIfNeeded();
    }

    private void refetchSkinIfNeeded() {
        String target = skinName.getValue().trim();
        // Skips only when the same name has already succeeded, so a failed fetch for that name is
        // tried again on the next change or enable.
        if (target.equals(fetchedFor) && fetchSucceeded) return;
        fetchedFor = target;
        fetchSucceeded = false;
        // Cleared before fetching, so spoofedSkin returns null until the callback stores a result;
        // an empty name leaves it null.
        skinTextures = null;
        if (target.isEmpty()) return;

        SkinFetcher.fetch(target).thenAccept(opt -> {
            // Ignore results for a name that has since been replaced
            if (!fetchedFor.equals(target)) return;
            skinTextures = opt.orElse(null);
            fetchSucceeded = opt.isPresent();
            if (opt.isEmpty()) Aurora.LOG.warn("Anti Alt: could not fetch skin for '{}'", target);
        });
    }

    public class_2561 spoofedName() {
        // A null result means there is no replacement, either because the module is disabled or
        // because no name is set.
        if (!isEnabled() || name.isEmpty()) return null;
        return class_2561.method_43470(name.getValue());
    }

    public class_2561 replaceInChat(class_2561 message) {
        if (!isEnabled() || name.isEmpty() || message == null) return message;
        String real = class_310.method_1551().method_1548().method_1676();
        if (real == null || real.isEmpty()) return message;
        return TextReplacer.replace(message, real, name.getValue());
    }

    public static String replaceUsername(String text) {
        AntiAltModule mod = instance;
        if (mod == null || !mod.isEnabled()) return text;
        if (mod.name.isEmpty() || text == null || text.isEmpty()) return text;
        String real = class_310.method_1551().method_1548().method_1676();
        // Text that does not contain the real name is returned as is, without calling
        // Names.replaceWhole.
        if (real == null || real.isEmpty() || !text.contains(real)) return text;
        return dev.weldera.aurora.util.Names.replaceWhole(text, real, mod.name.getValue());
    }

    public net.minecraft.class_8685 spoofedSkin() {
        return isEnabled() ? skinTextures : null;
    }
}

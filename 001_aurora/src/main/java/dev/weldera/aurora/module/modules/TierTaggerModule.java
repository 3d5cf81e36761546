/*
 * Builds a styled text segment holding a player's PvP tier for nametags and the tab list, using
 * the shared Tiers lookup. The chosen tier list is mapped onto a Tiers source in
 * onSettingsChanged, and the stored mode slug is checked against that source before each lookup. A
 * static instance and a volatile epoch counter let other code reach the module and notice source
 * cycles. The mode slug is persisted on its own through writeExtra and readExtra.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.EnumSetting;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5251;

/**
 * Shows PvP tiers from Aurora's tier source in the players' nametags.
 */
public final class TierTaggerModule extends dev.weldera.aurora.module.Module {

    /**
     * Declaration order drives cycleSource, which steps by ordinal and wraps from Subtiers back to
     * MCTiers.
     */
    public enum TierList {
        MCTiers("mctiers.com"), PvPHQ("pvphq.com"), PvPTiers("pvptiers.com"), Subtiers("subtiers.net");
        public final String host;
        TierList(String h) { host = h; }
    }

    /**
     * Set by the constructor, so get() returns null until one is built, and the latest
     * construction wins.
     */
    private static TierTaggerModule instance;
    public static TierTaggerModule get() { return instance; }

    private final EnumSetting<TierList> source = new EnumSetting<>("Tier list", TierList.MCTiers);
    /**
     * Kept outside the settings and saved through writeExtra; a loaded value may not exist for the
     * current source, so lookups read it through modeSlug().
     */
    private String modeSlug = "vanilla";
    private final ActionSetting gamemode = new ActionSetting("Gamemode", () -> labelOf(modeSlug), () -> cycleMode(1));
    private final EnumSetting<NameplatesModule.TagSide> side = new EnumSetting<>("Tier Side", NameplatesModule.TagSide.Left);
    private final BooleanSetting icon = new BooleanSetting("Gamemode icon", true);

    /** Validated mode slug - falls back to the first mode when the current source doesn't support the stored one. */
    public String modeSlug() {
        // The fallback overwrites the field, so a later save stores the first mode instead of the
        // original slug.
        if (!validFor(dev.weldera.aurora.player.Tiers.source(), modeSlug)) modeSlug = dev.weldera.aurora.player.Tiers.modes()[0].slug();
        return modeSlug;
    }

    private static boolean validFor(dev.weldera.aurora.player.Tiers.Source src, String slug) {
        for (dev.weldera.aurora.player.Tiers.Mode mm : dev.weldera.aurora.player.Tiers.modesFor(src)) if (mm.slug().equalsIgnoreCase(slug)) return true;
        return false;
    }

    private static String labelOf(String slug) {
        for (dev.weldera.aurora.player.Tiers.Mode mm : dev.weldera.aurora.player.Tiers.modes()) if (mm.slug().equalsIgnoreCase(slug)) return mm.label();
        return slug;
    }

    private void cycleMode(int by) {
        var all = dev.weldera.aurora.player.Tiers.modes();
        int i = 0;
        // When the slug is not found, i stays 0, so with four modes and by = 1 the result is
        // all[1]. floorMod keeps negative steps in range: i = 0 and by = -1 gives the last mode.
        for (int k = 0; k < all.length; k++) if (all[k].slug().equalsIgnoreCase(modeSlug)) { i = k; break; }
        modeSlug = all[Math.floorMod(i + by, all.length)].slug();
        dev.weldera.aurora.config.ConfigManager.save();
    }

    @Override public void writeExtra(com.google.gson.JsonObject o) { o.addProperty("mode", modeSlug); }
    @Override public void readExtra(com.google.gson.JsonObject o) {
        if (o.has("mode")) modeSlug = o.get("mode").getAsString();
    }

    public TierTaggerModule() {
        super("TierTagger", "PvP tiers on nametags", Category.RENDER, false);
        instance = this;
        addSettings(source, gamemode, side, icon);
    }

    public TierList source() { return source.getValue(); }

    @Override
    public void onSettingsChanged() {
        // An exhaustive switch expression over the enum, so a new TierList constant without a case
        // here fails to compile.
        dev.weldera.aurora.player.Tiers.Source src = switch (source.getValue()) {
            case MCTiers  -> dev.weldera.aurora.player.Tiers.Source.MCTiers;
            case PvPHQ    -> dev.weldera.aurora.player.Tiers.Source.PvPHQ;
            case PvPTiers -> dev.weldera.aurora.player.Tiers.Source.PvPTiers;
            case Subtiers -> dev.weldera.aurora.player.Tiers.Source.Subtiers;
        };
        dev.weldera.aurora.player.Tiers.setSource(src);
    }

    /** Bumped each time the tier source is cycled. */
    private static volatile int sourceEpoch = 0;
    public static int sourceEpoch() { return sourceEpoch; }

    public void cycleSource() {
        // Readers of sourceEpoch() can compare it with an earlier value to tell that a cycle
        // happened.
        sourceEpoch++;
        var vals = TierList.values();
        // With four lists, Subtiers (ordinal 3) gives (3 + 1) % 4 = 0, back to MCTiers.
        source.setValue(vals[(source.getValue().ordinal() + 1) % vals.length]);
        // Without this call, Tiers would keep querying the previous source.
        onSettingsChanged();
    }

    public boolean onRight() { return side.getValue() == NameplatesModule.TagSide.Right; }

    /** The whole tier segment (icon + tier) for a nametag, or null when TierTagger is off. */
    public class_2561 segment(java.util.UUID player, String ign) {
        if (!isEnabled()) return null;
        return build(player, ign);
    }

    /** The tier segment for the tab list - built regardless of whether TierTagger is enabled. */
    public class_2561 segmentFor(java.util.UUID player, String ign) {
        return build(player, ign);
    }

    private class_2561 build(java.util.UUID player, String ign) {
        // A recorded failure outranks any tier found, so the grey " [?]" marker is shown even if a
        // tier came back.
        String tier = dev.weldera.aurora.player.Tiers.tierFor(player, modeSlug());
        if (dev.weldera.aurora.player.Tiers.failedFor(player))
            return class_2561.method_43470(" [?]").method_27692(class_124.field_1063);
        // Null, empty and the single ellipsis character all give no segment, so nothing is
        // appended.
        if (tier == null || tier.isEmpty() || tier.equals("\u2026")) return null;
        // Colour by the tier itself.
        int colour = NameplatesModule.tierColorOf(tier);
        var seg = class_2561.method_43473();
        // The mode icon before the tier text, drawn in the icon font in white.
        if (icon.getValue()) {
            String ic = dev.weldera.aurora.player.Tiers.glyphFor(modeSlug());
            if (ic != null) seg.method_10852(class_2561.method_43470(ic).method_27694(st -> st
                    .method_27704(dev.weldera.aurora.player.Tiers.ICON_FONT)
                    .method_27703(class_5251.method_27717(0xFFFFFF))));
        }
        // Appended after the optional icon, so the icon always comes before the tier text.
        return seg.method_10852(class_2561.method_43470(tier)
                .method_27694(st -> st.method_27703(class_5251.method_27717(colour))));
    }
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.util.TotemPops;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_11719;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_640;

/**
 * Owns the {@code Nameplate} tab in the ClickGUI: nametag scale, ping, own-nametag and client
 * badge settings, and the decorated-name export that adds pops / ping / tier / badge segments
 * to a player's in-world nametag.
 */
public final class NameplatesModule extends dev.weldera.aurora.module.Module {
    /** Which side of the name a per-player tag segment sits on. */
    public enum TagSide { Left, Right }

    /**
     * Each constant stores the sprite path "item/" plus its string, so Mace resolves to item/mace.
     * Renaming a constant leaves its sprite unchanged; only the string picks the sprite.
     */
    public enum Gamemode {
        Vanilla("end_crystal"),
        UHC("golden_apple"),
        Pot("splash_potion"),
        NethPot("netherite_ingot"),
        SMP("totem_of_undying"),
        Sword("netherite_sword"),
        Axe("netherite_axe"),
        Mace("mace"),
        DiaSMP("diamond_chestplate"),
        Elytra("elytra");

        public final class_2960 sprite;
        Gamemode(String item) { this.sprite = class_2960.method_60656("item/" + item); }
    }
    /**
     * Set by the constructor, so get() returns null until the module exists. Callers such as
     * badgeFor check for that.
     */
    private static NameplatesModule instance;

    public static NameplatesModule get() { return instance; }

    /**
     * Range 0.5 to 2.5 in steps of 0.05, default 1.0. labelScale ignores it while the module is
     * disabled.
     */
    private final NumberSetting scale = new NumberSetting("Scale", 0.5, 2.5, 1.0, 0.05);
    private final BooleanSetting showPing = new BooleanSetting("Show Ping", true);
    private final EnumSetting<TagSide> pingSide = new EnumSetting<>("Ping Side", TagSide.Right);
    private final BooleanSetting pingDivider = new BooleanSetting("Ping Divider", false);
    private final BooleanSetting showSelf = new BooleanSetting("Show Own Nametag", false);
    private final BooleanSetting clientBadge = new BooleanSetting("Client badge", true);

    public NameplatesModule() {
        super("Nameplates", "Custom nametag display", Category.RENDER, false);
        instance = this;
        addSettings(scale, showPing, pingSide, pingDivider, showSelf, clientBadge);
        // Ping side and divider are nested under Show Ping in the GUI.
        showPing.children(pingSide, pingDivider);

        scale.tab("Nameplate");
        showPing.tab("Nameplate");
        showSelf.tab("Nameplate");
        clientBadge.tab("Nameplate");
    }


    @Override
    public void onTick() {
        // Keep the shared totem cache ticking when the Totem Counter isn't doing it,
        // so it isn't ticked twice when both are enabled.
        TotemCounterModule tc = TotemCounterModule.get();
        if (tc == null || !tc.isEnabled()) TotemPops.tick(mc);
    }

    /** Scale applied to the in-world nametag. 1.0 while disabled. */
    public float labelScale() {
        return isEnabled() ? scale.getValueFloat() : 1.0f;
    }

    /** Whether the local player's own nametag should be drawn (off by default). */
    public boolean showOwnNametag() {
        return isEnabled() && showSelf.getValue();
    }

    /**
     * Decorates a player's in-world nametag; the returned component is rendered in place of
     * {@code original}. The Aurora badge goes first, then tier, ping and pops dock on the sides
     * chosen in their settings.
     */
    public class_2561 decorate(class_2561 original, UUID player) {
        // A null name passes through as null.
        if (original == null) return original;
        // Only the ping segment depends on this module being enabled. Pops, tier and badge are
        // still added while it is off.
        boolean on = isEnabled();
        // Totem pops come from the Totem Counter's own settings.
        class_2561 pops = null;
        boolean popsRight = true, popsDivider = false;
        TotemCounterModule counter = TotemCounterModule.get();
        if (counter != null) {
            pops = counter.popsSegment(player);
            popsRight = counter.nametagRight();
            popsDivider = counter.nametagDivider();
        }
        class_2561 ping = on ? pingSegment(player) : null;
        // Read even when ping is null; it only matters once a ping segment exists.
        boolean pingRight = pingSide.getValue() == TagSide.Right;
        TierTaggerModule tt = TierTaggerModule.get();
        class_2561 tierTag = tt == null ? null : tt.segment(player, ignOf(player));
        boolean tierRight = tt != null && tt.onRight();
        class_2561 badge = auroraBadge(player);
        // With nothing to add, the original instance is returned as is.
        if (pops == null && ping == null && tierTag == null && badge == null) return original;
        // The order outward from the name is pops, then ping, then tier on either side, with the
        // badge always leftmost. For example, with all on the right: "<badge> Name 3 42ms HT1".
        class_5250 out = class_2561.method_43473();
        if (badge != null)
            out.method_10852(badge).method_10852(class_2561.method_43470(" "));
        if (tierTag != null && !tierRight)
            out.method_10852(tierTag).method_10852(class_2561.method_43470(" "));
        if (ping != null && !pingRight)
            out.method_10852(ping).method_10852(joiner(pingDivider.getValue()));
        if (pops != null && !popsRight)
            out.method_10852(pops).method_10852(joiner(popsDivider));
        out.method_10852(original.method_27661());
        if (pops != null && popsRight)
            out.method_10852(joiner(popsDivider)).method_10852(pops);
        if (ping != null && pingRight)
            out.method_10852(joiner(pingDivider.getValue())).method_10852(ping);
        if (tierTag != null && tierRight)
            out.method_10852(class_2561.method_43470(" ")).method_10852(tierTag);
        return out;
    }

    /** Aurora badge for the nametag, or null when off / not an Aurora user. Exposed on its own
     *  for other callers. */
    public static class_2561 badgeFor(UUID player) {
        // Null before the module is constructed, as well as when the badge is off or the player is
        // not an Aurora user.
        NameplatesModule m = NameplatesModule.get();
        return m == null ? null : m.auroraBadge(player);
    }

    /** Private-use glyph in the client's {@code aurora:icons} font. */
    private static final class_11719 BADGE_FONT =
        new class_11719.class_11721(class_2960.method_60655("aurora", "icons"));
    private static final String BADGE_GLYPH = "\uE000";
    /**
     * Used for any tier label starting with R, ahead of the table lookup.
     */
    private static final int RETIRED_COLOR = 0xA2D6FF;

    /** Badge for players running Aurora, else null. */
    private class_2561 auroraBadge(UUID player) {
        // Depends only on its own setting, not on whether the module is enabled.
        if (!clientBadge.getValue()) return null;
        class_310 mc = class_310.method_1551();
        // False when there is no local player yet.
        boolean self = mc.field_1724 != null && mc.field_1724.method_5667().equals(player);
        if (!Cosmetics.isAuroraUser(player, self)) return null;
        return class_2561.method_43470(BADGE_GLYPH)
            .method_27694(s -> s.method_27704(BADGE_FONT).method_27703(class_5251.method_27717(0xFFFFFF)));
    }

    /** The account name for a nametag player (null when unreachable). */
    private String ignOf(UUID player) {
        // The tier segment then receives a null name.
        if (mc.method_1562() == null) return null;
        class_640 entry = mc.method_1562().method_2871(player);
        return entry == null ? null : entry.method_2966().name();
    }

    /** Tier color lookup, exposed so other code renders with the same palette. */
    public static int tierColorOf(String tier) { return tierColor(tier); }

    /**
     * Keys are uppercase to match the normalized lookup. LT4 and LT5 share a color.
     */
    private static final Map<String, Integer> TIER_COLORS = Map.ofEntries(
        Map.entry("HT1", 0xE8BA3A), Map.entry("LT1", 0xD5B355),
        Map.entry("HT2", 0xC4D3E7), Map.entry("LT2", 0xA0A7B2),
        Map.entry("HT3", 0xF89F5A), Map.entry("LT3", 0xC67B42),
        Map.entry("HT4", 0x81749A), Map.entry("LT4", 0x655B79),
        Map.entry("HT5", 0x8F82A8), Map.entry("LT5", 0x655B79));

    /** Color for a tier label; white when empty or unknown. */
    private static int tierColor(String tier) {
        if (tier == null || tier.isEmpty()) return 0xFFFFFF;
        // Locale.ROOT keeps the uppercasing the same in every locale, so "ht1" always becomes
        // "HT1".
        String t = tier.toUpperCase(Locale.ROOT);
        // Any R-prefixed label, for example "RHT2", gets the retired color whatever follows the R.
        if (t.startsWith("R")) return RETIRED_COLOR;
        Integer c = TIER_COLORS.get(t);
        return c != null ? c : 0xFFFFFF;
    }

    private class_2561 pingSegment(UUID player) {
        if (!showPing.getValue()) return null;
        class_640 entry =
            mc.method_1562() != null ? mc.method_1562().method_2871(player) : null;
        // Without a player-list entry there is no ping segment, so that side stays bare.
        if (entry == null) return null;
        int ms = entry.method_2959();
        return class_2561.method_43470(ms + "ms").method_27692(pingColor(ms));
    }

    /**
     * The divider is " | " in a formatting color; without it the joiner is a single space.
     */
    private static class_2561 joiner(boolean divider) {
        return divider
            ? class_2561.method_43470(" | ").method_27692(class_124.field_1063)
            : class_2561.method_43470(" ");
    }

    /** Exposed so other renderers color pings identically. */
    public static class_124 pingColor(int ms) {
        // Bands are below 50, 50 to 99, 100 to 149, and 150 or more. For example, 120 ms takes the
        // third color.
        if (ms < 50)  return class_124.field_1060;
        if (ms < 100) return class_124.field_1054;
        if (ms < 150) return class_124.field_1065;
        return class_124.field_1061;
    }

}

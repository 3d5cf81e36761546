package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_765;

/**
 * ClickGUI tab grouping the render aids: tinted and brightened first-person hands, and
 * highlighted players (chams or outline). Holds the settings; the rendering itself reads
 * them through the static accessors below.
 */
public final class RendersModule extends dev.weldera.aurora.module.Module {
    /** Identifier of the occluded entity outline. */
    public static final class_2960 OCCLUDED_OUTLINE = class_2960.method_60655("aurora", "entity_outline_occluded");

    private static RendersModule instance;

    public static RendersModule get() { return instance; }

    private final BooleanSetting hands = new BooleanSetting("Hands", true);
    /**
     * Hands and players share the same default color.
     */
    private final ColorSetting handColor = new ColorSetting("Color", 0xFFB794F6, false);
    /**
     * Range 0 to 100 in steps of 5, default 100. handLight maps it to a light level from 0 to 15.
     */
    private final NumberSetting handBrightness = new NumberSetting("Brightness", 0.0, 100.0, 100.0, 5.0);

    /** Highlight other players with their model recolored (chams) or the outline pass. */
    public enum PlayerStyle { Outline, Chams }
    private final BooleanSetting players = new BooleanSetting("Players", true);
    private final EnumSetting<PlayerStyle> playerStyle = new EnumSetting<>("Style", PlayerStyle.Chams);
    private final ColorSetting playerColor = new ColorSetting("Color", 0xFFB794F6, false);
    /**
     * Range in blocks, from 8 to 128. It is compared as a squared distance below.
     */
    private final NumberSetting range = new NumberSetting("Range", 8.0, 128.0, 64.0, 4.0);

    public RendersModule() {
        super("Renders", "Colored hands and glowing players", Category.RENDER, false);
        instance = this;
        addSettings(hands, handColor, handBrightness, players, playerStyle, playerColor, range);
        hands.children(handColor, handBrightness);
        players.children(playerStyle, playerColor, range);
    }

    /** Override the hand's light with the brightness setting mapped to 0–15. */
    public static int handLight(int light) {
        RendersModule m = instance;
        if (m != null && m.isEnabled() && m.hands.getValue()) {
            // For example, 50 gives round(7.5) = 8, 100 gives 15 and 0 gives 0.
            int level = Math.round(m.handBrightness.getValueFloat() * 15 / 100f);
            return class_765.method_62228(light, level);
        }
        return light;
    }

    /** ARGB tint to use when the hands flag is on, -1 (vanilla) otherwise. */
    public static int handTint() {
        RendersModule m = instance;
        if (m != null && m.isEnabled() && m.hands.getValue()) return m.handColor.getARGB();
        return -1;
    }

    /** True while Outline mode is active. */
    public static boolean playerGlowActive() {
        RendersModule m = instance;
        return m != null && m.isEnabled() && m.players.getValue() && m.playerStyle.getValue() == PlayerStyle.Outline;
    }

    /** ARGB color for chams mode, or -1 (no recolor). Only applies to player render states
     *  in range that aren't flagged hidden and aren't the local player. */
    public static int chamsColor(Object state) {
        RendersModule m = instance;
        if (m == null || !m.isEnabled() || !m.players.getValue()) return -1;
        if (m.playerStyle.getValue() != PlayerStyle.Chams) return -1;
        if (!(state instanceof class_10055 p)) return -1;
        // A state with either of these flags set is left uncolored.
        if (p.field_53333 || p.field_53542) return -1;
        // Never recolor the local player.
        if (state instanceof BlockingState b && b.divine$isLocalPlayer()) return -1;
        double r = m.range.getValue();
        // Squared comparison; for example, a range of 64 allows up to 4096. A state exactly at the
        // range is still recolored.
        if (p.field_53332 > r * r) return -1;
        return m.playerColor.getARGB();
    }

    /** True when this entity should be drawn in the outline pass this frame. */
    public static boolean shouldGlow(class_1297 entity) {
        if (!playerGlowActive()) return false;
        if (!(entity instanceof class_742 player)) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || player == mc.field_1724) return false;
        if (!player.method_5805() || player.method_31481() || player.method_7325()) return false;
        // Safe to dereference here: playerGlowActive returned true only with a non-null instance.
        double r = instance.range.getValue();
        // The boundary is inclusive, matching chamsColor.
        return player.method_5858(mc.field_1724) <= r * r;
    }

    /** Outline color for the qualifying player (packed 0xRRGGBB). */
    public static int glowColor() {
        RendersModule m = instance;
        // RGB without alpha. This checks neither whether the module is enabled nor the Players
        // flag.
        return m == null ? 0xFFFFFF : m.playerColor.getRGB();
    }
}

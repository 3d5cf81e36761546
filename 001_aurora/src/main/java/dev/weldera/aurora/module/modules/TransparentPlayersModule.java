package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_10055;

/**
 * Transparent Players. Renders player models at a custom opacity, with a
 * separate opacity for armour, optionally including yourself and optionally
 * only while a player is hurt.
 *
 * <p>The player currently being rendered is flagged per thread via
 * {@link #setFading}; {@link #alpha()} gives the body alpha and
 * {@link #armorAlpha()} the armour alpha.
 */
public final class TransparentPlayersModule extends dev.weldera.aurora.module.Module {

    private static TransparentPlayersModule instance;

    private final NumberSetting opacity = new NumberSetting("Body opacity", 5, 100, 55, 5);
    private final NumberSetting armorOpacity = new NumberSetting("Armor opacity", 5, 100, 100, 5);
    private final BooleanSetting self = new BooleanSetting("Self", false);
    private final BooleanSetting onlyDamaged = new BooleanSetting("Only when damaged", false);

    public TransparentPlayersModule() {
        super("Transparent Players", "See-through player models", Category.RENDER, false);
        instance = this;
        addSettings(opacity, armorOpacity, self, onlyDamaged);
    }

    public static TransparentPlayersModule get() {
        return instance;
    }

    /**
     * Whether this player state should be drawn transparent: enabled, is a player
     * state, passes the Self filter, and (when enabled) is hurt.
     */
    public static boolean applies(Object state) {
        TransparentPlayersModule m = instance;
        if (m == null || !m.isEnabled()) return false;
        // Anything that is not a player render state stays opaque.
        if (!(state instanceof class_10055)) return false;
        // States without the BlockingState duck skip the Self and hurt filters and always fade.
        if (state instanceof BlockingState duck) {
            if (!m.self.getValue() && duck.divine$isLocalPlayer()) return false;
            if (m.onlyDamaged.getValue() && !duck.divine$isHurt()) return false;
            return true;
        }
        return true;
    }

    /** The 0-255 body alpha from the Opacity setting. */
    public static int alpha() {
        // This does not check isEnabled. Callers gate it with applies, appliesTo or isFading.
        TransparentPlayersModule m = instance;
        // Without an instance the alpha is fully opaque.
        if (m == null) return 255;
        return toAlpha(m.opacity.getValue());
    }

    /** The 0-255 armour alpha from the Armor Opacity setting. */
    public static int armorAlpha() {
        TransparentPlayersModule m = instance;
        if (m == null) return 255;
        return toAlpha(m.armorOpacity.getValue());
    }

    /**
     * Per-thread, so the flag set before one player's pass is read by that same pass. It starts
     * false and stays as last set until setFading is called again.
     */
    private static final ThreadLocal<Boolean> FADING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Whether a player should render transparent, given whether it is the local
     * player and whether it is hurt.
     */
    public static boolean appliesTo(boolean isLocalPlayer, boolean hurt) {
        TransparentPlayersModule m = instance;
        if (m == null || !m.isEnabled()) return false;
        if (!m.self.getValue() && isLocalPlayer) return false;
        if (m.onlyDamaged.getValue() && !hurt) return false;
        return true;
    }

    /** Flag the player whose render pass is about to run as faded (or not). */
    public static void setFading(boolean fading) {
        FADING.set(fading);
    }

    /** Whether the current player's model should render faded. */
    public static boolean isFading() {
        return FADING.get();
    }

    /** Whether armour should fade too (Armor Opacity under 100 and the current player is faded). */
    public static boolean fadesArmor() {
        TransparentPlayersModule m = instance;
        // At 100 armour opacity the armour is never faded, even when the body is.
        return m != null && m.isEnabled() && m.armorOpacity.getValue() < 100 && FADING.get();
    }

    /** A 0-100 opacity percentage to an alpha clamped to 1-255. */
    private static int toAlpha(double percent) {
        // Example: 55% gives (int) 140.25 = 140. The floor of 1 keeps a model from going fully
        // invisible.
        return Math.max(1, Math.min(255, (int) (percent / 100.0 * 255.0)));
    }

    /** Keep the colour, replace the alpha byte — the body's translucent form. */
    public static int withAlpha(int argb) {
        // Example at 55%: 0xFFFFFFFF becomes 0x8CFFFFFF. For alphas of 128 and up the shift gives
        // a negative int, which still holds the intended ARGB bits.
        return (alpha() << 24) | (argb & 0x00FFFFFF);
    }

    /** Keep the colour, replace the alpha byte — the armour's translucent form. */
    public static int withArmorAlpha(int argb) {
        return (armorAlpha() << 24) | (argb & 0x00FFFFFF);
    }
}

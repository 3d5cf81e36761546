package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.UnscaledHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Extras around the crosshair: a fading hit marker when our hits land (its own colour when a
 * shield we just struck breaks) and the attack indicator moved above the crosshair.
 */
public final class CrosshairAddonsModule extends Module implements UnscaledHud {

    private static CrosshairAddonsModule instance;

    public enum IndicatorSide { Below, Above }

    private final BooleanSetting marker = new BooleanSetting("Hit marker", true);
    private final BooleanSetting confirmedOnly = new BooleanSetting("Confirmed hits only", false);
    private final ColorSetting markerColor = new ColorSetting("Marker color", 0xFFFFFFFF);
    private final ColorSetting shieldColor = new ColorSetting("Shield break color", 0xFF55AAFF);
    private final NumberSetting size = new NumberSetting("Marker size", 2, 10, 4, 1);
    private final NumberSetting duration = new NumberSetting("Duration (ms)", 100, 1000, 300, 50);
    private final EnumSetting<IndicatorSide> indicator =
            new EnumSetting<>("Attack indicator", IndicatorSide.Below);

    /** A shield break counts as ours this long after our last melee attack. */
    private static final long SHIELD_WINDOW_MS = 1000;

    // Written from the client thread and, for shield breaks, possibly from the network thread.
    private static volatile long hitAt, shieldAt, attackAt;

    public CrosshairAddonsModule() {
        super("Crosshair Addons", "Hit marker and attack indicator", Category.COMBAT, false);
        instance = this;
        addSettings(marker, confirmedOnly, markerColor, shieldColor, size, duration, indicator);
        marker.children(confirmedOnly, markerColor, shieldColor, size, duration);
    }

    private static boolean on() {
        CrosshairAddonsModule m = instance;
        return m != null && m.isEnabled();
    }

    /** Every melee attack we send; shown at once unless only confirmed hits count. */
    public static void onMeleeHit() {
        long now = System.currentTimeMillis();
        attackAt = now;
        if (on() && !instance.confirmedOnly.getValue()) hitAt = now;
    }

    /** The server says our projectile hit a player. */
    public static void onProjectileHit() {
        if (on()) hitAt = System.currentTimeMillis();
    }

    /** The server reports damage we dealt. */
    public static void onDamageDealt() {
        if (on()) hitAt = System.currentTimeMillis();
    }

    /** A shield broke nearby; only one broken right after our attack is shown. */
    public static void onShieldBreak() {
        long now = System.currentTimeMillis();
        if (on() && now - attackAt <= SHIELD_WINDOW_MS) shieldAt = now;
    }

    public static boolean movesAttackIndicator() {
        return on() && instance.indicator.getValue() == IndicatorSide.Above;
    }

    /**
     * The attack indicator's y mirrored across the vanilla crosshair (15 px, centred), so it keeps
     * its gap but sits above.
     */
    public static int attackIndicatorY(int y, int height) {
        if (!movesAttackIndicator()) return y;
        int top = (class_310.method_1551().method_22683().method_4502() - 15) / 2;
        return 2 * top + 15 - y - height;
    }

    @Override
    public void onHudRender(class_332 ctx) {
        if (!marker.getValue()) return;
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        long shown = Math.max(hitAt, shieldAt);
        double age = System.currentTimeMillis() - shown;
        if (age >= duration.getValue()) return;

        int argb = (shieldAt >= hitAt ? shieldColor : markerColor).getARGB();
        int alpha = (int) ((argb >>> 24) * (1 - age / duration.getValue()));
        if (alpha <= 0) return;
        int color = alpha << 24 | argb & 0xFFFFFF;
        // Centre pixel of the vanilla crosshair.
        int cx = (ctx.method_51421() - 15) / 2 + 7, cy = (ctx.method_51443() - 15) / 2 + 7;
        // Four diagonal arms starting 3 px out, so the crosshair itself stays clear.
        for (int i = 3; i < 3 + size.getValueInt(); i++) {
            ctx.method_25294(cx + i, cy + i, cx + i + 1, cy + i + 1, color);
            ctx.method_25294(cx - i, cy + i, cx - i + 1, cy + i + 1, color);
            ctx.method_25294(cx + i, cy - i, cx + i + 1, cy - i + 1, color);
            ctx.method_25294(cx - i, cy - i, cx - i + 1, cy - i + 1, color);
        }
    }
}

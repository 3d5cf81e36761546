package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.shield.ShieldRenderer;
import dev.weldera.aurora.shield.ShieldStates;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

// Shield status coloring, the blocking display and the shield tweaks. The
// feature is idle until it is enabled.
public final class ShieldTweaksModule extends dev.weldera.aurora.module.Module {

    /** Credit line for the adapted features. */
    public static final String CREDIT = "Shield Status + Shield Fixes by Korrin (MIT)";

    /**
     * Holds the most recently constructed module. The static helpers read it and treat null as
     * off.
     */
    private static ShieldTweaksModule instance;

    public ShieldTweaksModule() {
        super("Shield Tweaks", "Shield state, colors and sound", Category.COMBAT, false);
        instance = this;
        addSettings(ready, readyColor, blocking, blockingColor, disabled, disabledColor, statusOpacity,
                selfOnly, blockingDisplay, markerColor, markerOpacity, behindColor,
                armorTint, armorColor, armorOpacity, fixAnimation, breakVolume, breakPitch);
        ready.children(readyColor);
        blocking.children(blockingColor);
        disabled.children(disabledColor);
        blockingDisplay.children(markerColor, markerOpacity, behindColor);
        armorTint.children(armorColor, armorOpacity);
        ready.tab("Status");
        blocking.tab("Status");
        disabled.tab("Status");
        statusOpacity.tab("Status");
        selfOnly.tab("Status");
        blockingDisplay.tab("Status");
        armorTint.tab("Status");
        fixAnimation.tab("Tweaks");
        breakVolume.tab("Tweaks");
        breakPitch.tab("Tweaks");
    }

    public static ShieldTweaksModule get() {
        return instance;
    }

    /** True when the whole feature should run. */
        public static boolean isOn()
        {
        // Same check as on(), exposed for callers outside this class.
        return instance != null && instance.isEnabled();
        }
    private static boolean on() {
        return instance != null && instance.isEnabled();
    }

    /// --- sound scaling of the break cue --------------------------------------

    /** Volume multiplier for the shield-break cue; 1 when off. */
        public static float breakVolumeScale()
        {
            // Volume ranges from 1 to 5 in steps of 0.5, and pitch from 0.5 to 2 in steps of 0.1.
            // Both return 1 when the module is off.
            return on() ? (float) instance.breakVolume.getValue() : 1f;
        }

    /** Pitch multiplier for the shield-break cue; 1 when off. */
        public static float breakPitchScale()
        {
            return on() ? (float) instance.breakPitch.getValue() : 1f;
        }

    /// --- status coloring (from Shield Status) ---------------------------------

    public enum ShieldState { READY, BLOCKING, DISABLED }

    private final BooleanSetting ready = new BooleanSetting("Ready", true);
    private final ColorSetting readyColor = new ColorSetting("Color", 0xFF4BFF4B, false);
    private final BooleanSetting blocking = new BooleanSetting("Blocking", false);
    private final ColorSetting blockingColor = new ColorSetting("Color", 0xFFB794F6, false);
    private final BooleanSetting disabled = new BooleanSetting("Disabled", true);
    private final ColorSetting disabledColor = new ColorSetting("Color", 0xFFFF4B4B, false);
    /**
     * Shield opacity is a percent from 5 to 100, so an active tint never has zero alpha.
     */
    private final NumberSetting statusOpacity = new NumberSetting("Shield opacity", 5, 100, 100, 5);
    private final BooleanSetting selfOnly = new BooleanSetting("Own shield only", false);

    private final BooleanSetting blockingDisplay = new BooleanSetting("Blocking display", true);
    private final ColorSetting markerColor = new ColorSetting("Color", 0xFF00AAFF, false);
    private final NumberSetting markerOpacity = new NumberSetting("Opacity", 0, 100, 80, 1);
    private final ColorSetting behindColor = new ColorSetting("Color when exposed", 0xFF4BFF7D, false);
    private final BooleanSetting armorTint = new BooleanSetting("Armor tint", true);
    private final ColorSetting armorColor = new ColorSetting("Color", 0xFF00AAFF, false);
    private final NumberSetting armorOpacity = new NumberSetting("Opacity", 0, 100, 60, 1);
    private final BooleanSetting fixAnimation = new BooleanSetting("Fix blocking animation", true);

    // Loudness and pitch of the shield-break cue.
    // At the defaults it plays exactly like vanilla.
    private final NumberSetting breakVolume = new NumberSetting("Shield break volume", 1.0, 5.0, 1.0, 0.5);
    private final NumberSetting breakPitch = new NumberSetting("Shield break pitch", 0.5, 2.0, 1.0, 0.1);

    /** True when shield coloring is active at all. */
    public static boolean colorsShields() {
        // Coloring stays off while all three state toggles are off, even with the module enabled.
        return on() && (instance.ready.getValue() || instance.blocking.getValue() || instance.disabled.getValue());
    }

    /** True when shield models render desaturated behind their tint. */
    public static boolean desaturatesBeforeTint() {
        return colorsShields();
    }

    /** True when this player's shield should be left unmodified. */
    public static boolean skips(class_1657 player) {
        // A null player is always skipped.
        if (!colorsShields() || player == null) return true;
        if (!instance.selfOnly.getValue()) return false;
        class_310 mc = class_310.method_1551();
        // With "Own shield only" on, only the local player is colored. With no local player,
        // everyone is skipped.
        return mc.field_1724 == null || player != mc.field_1724;
    }

    /** Shield mode for one player. */
    public static ShieldState stateOf(class_1657 player) {
        // A null player counts as READY.
        if (player == null) return ShieldState.READY;
        // The cooldown is checked first, so a shield on cooldown reads DISABLED even while
        // blocking.
        if (ShieldStates.isCoolingDown(player)) return ShieldState.DISABLED;
        if (ShieldStates.isBlocking(player)) return ShieldState.BLOCKING;
        return ShieldState.READY;
    }

    /** Tint for a player's shield, or -1 for a plain untinted white. */
    public static int tintFor(class_1657 player) {
        if (!on()) return -1;
        if (skips(player)) return -1;
        return colorFor(stateOf(player));
    }

    /** ARGB tint for a shield state. States with no configured color fall back to the ready tint or -1 (no tint). */
    public static int colorFor(ShieldState state) {
        if (!on()) return -1;
        // A state whose toggle is off uses the ready tint. If Ready is also off, the result is -1.
        return switch (state) {
            case READY -> readyTint();
            case BLOCKING -> instance.blocking.getValue() ? tint(instance.blockingColor) : readyTint();
            case DISABLED -> instance.disabled.getValue() ? tint(instance.disabledColor) : readyTint();
        };
    }

    private static int readyTint() {
        return instance.ready.getValue() ? tint(instance.readyColor) : -1;
    }

    private static int tint(ColorSetting c) {
        // For example, 100 percent gives alpha 255 and 50 percent gives round(127.5) = 128.
        return Math.round(clampPct(instance.statusOpacity.getValueInt()) * 255f / 100f) << 24 | c.getRGB();
    }

    @Override
    public void onTick() {
        // Runs every tick and passes whether the animation fix is active.
        ShieldStates.update(fixesAnimation());
    }

    @Override
    public void onDisable() {
        // Clears the shared shield state and render focus, so nothing stale remains while the
        // module is off.
        ShieldStates.clear();
        ShieldRenderer.clearFocus();
    }

    /// --- blocking display (from Shield Fixes) ---------------------------------

    /** True when the blocking marker should run at all. */
        public static boolean markerEnabled()
        {
            return on() && instance.blockingDisplay.getValue();
        }
        public static boolean armorTintEnabled()
        {
            return on() && instance.armorTint.getValue();
        }

    /**
     * Viewer-relative marker over a blocking player's head: the configured
     * color when the viewer is behind the shield, the behind-color when the
     * shield faces them.
     */
        public static int markerArgb(class_1309 blocker, class_243 viewerPos)
        {
        // This dereferences instance without checking on(), so it must only be called while the
        // module exists.
        int alpha = Math.round(clampPct(instance.markerOpacity.getValueInt()) * 255f / 100f);
        boolean covered;
        if (blocker == null || viewerPos == null) {
            // When either input is missing, the marker uses the covered color.
            covered = true;
        } else {
            class_243 look = blocker.method_5828(1.0F);
            class_243 toBlocker = viewerPos.method_1035(blocker.method_73189()).method_1029();
            // Dropping y after the normalize leaves a shorter vector. Only the sign of the next
            // comparison is used.
            toBlocker = new class_243(toBlocker.field_1352, 0, toBlocker.field_1350);  // horizontal only
            // A result of exactly 0 counts as not covered and uses behindColor.
            covered = toBlocker.method_1026(look) < 0;
        }
        int rgb = covered ? instance.markerColor.getRGB() : instance.behindColor.getRGB();
        return alpha << 24 | rgb;
    }

    /** Blends an armor layer's ARGB toward the configured tint by the set opacity. */
        public static int blendArmor(int original)
        {
        // The blend weight is clamped to 0..1, so each channel stays between the original and the
        // tint. For example, red 200 toward 0 at 60 percent gives 200 - 120 = 80.
        float s = clampPct(instance.armorOpacity.getValueInt()) / 100f;
        int oa = original >>> 24 & 0xFF;
        // The original alpha is kept as is, apart from this zero case.
        if (oa == 0) oa = 0xFF;  // zero alpha is treated as opaque
        int or = original >>> 16 & 0xFF, og = original >>> 8 & 0xFF, ob = original & 0xFF;
        int r = Math.round(or + (instance.armorColor.getR() - or) * s);
        int g = Math.round(og + (instance.armorColor.getG() - og) * s);
        int b = Math.round(ob + (instance.armorColor.getB() - ob) * s);
        return oa << 24 | r << 16 | g << 8 | b;
    }

    private static int clampPct(int v) {
        // Clamps to 0..100 so out-of-range settings cannot overflow the alpha byte.
        return Math.max(0, Math.min(100, v));
    }

    /// --- blocking animation fix (from Shield Fixes) ----------------------------

    /** True when the blocking animation fix should run. */
        public static boolean fixesAnimation()
        {
            return on() && instance.fixAnimation.getValue();
        }
}

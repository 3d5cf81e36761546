/*
 * Answers first-person hand rendering queries: per-hand position, rotation and scale, swing style
 * and speed with an optional custom pose, and parameters for a hand shader effect. Render code
 * calls the static methods, which read the single instance. Most of them return neutral values
 * when there is no instance or the module is off: null, Style.Normal, unscaled ticks, 1 or false.
 * Settings are grouped into tabs. The custom swing and effect settings are shown only when the
 * matching style or effect is chosen.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.Setting;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

public final class HandTweaksModule extends dev.weldera.aurora.module.Module {

    /**
     * Assigned by the constructor and read by every static accessor.
     */
    private static HandTweaksModule instance;

    /** One hand's offset and scale. Defaults are the vanilla pose. */
    public static final class HandOffset {
        final NumberSetting x, y, z, pitch, yaw, roll, scale;

        HandOffset(String label) {
            x = new NumberSetting(label + " X", -1.0, 1.0, 0.0, 0.01);
            y = new NumberSetting(label + " Y", -1.0, 1.0, 0.0, 0.01);
            z = new NumberSetting(label + " Z", -1.0, 1.0, 0.0, 0.01);
            pitch = new NumberSetting(label + " Pitch", -180.0, 180.0, 0.0, 1.0);
            yaw = new NumberSetting(label + " Yaw", -180.0, 180.0, 0.0, 1.0);
            roll = new NumberSetting(label + " Roll", -180.0, 180.0, 0.0, 1.0);
            scale = new NumberSetting(label + " Scale", 0.1, 2.0, 1.0, 0.01);
        }

        /**
         * Builds a new array on each call. The order is x, y, z, pitch, yaw, roll, scale, and it
         * fixes the registration order.
         */
        Setting[] settings() {
            return new Setting[]{x, y, z, pitch, yaw, roll, scale};
        }

        /** No change from the vanilla position and rotation; scale is handled separately. */
        public boolean isDefault() {
            return x.getValue() == 0 && y.getValue() == 0 && z.getValue() == 0
                    && pitch.getValue() == 0 && yaw.getValue() == 0 && roll.getValue() == 0;
        }

        public float scale() {
            return (float) scale.getValue();
        }
    }

    private final HandOffset mainHand = new HandOffset("Main");
    private final HandOffset offHand = new HandOffset("Off");

    /** Shader applied to the hands only. The order is the ABI to the shader. */
    public enum Effects {Off, Glow, Chroma, Glass, Smoke, Invert, Stripes, Snow, Swirl, Solid}

    private final EnumSetting<Effects> effect = new EnumSetting<>("Effect", Effects.Off);
    private final ColorSetting effectColor = new ColorSetting("Effect Color", 0xFFB794F6, false);
    private final NumberSetting effectStrength = new NumberSetting("Strength", 0.0, 1.0, 0.6, 0.05);
    private final NumberSetting effectSpeed = new NumberSetting("Speed", 0.0, 4.0, 1.0, 0.1);
    private final NumberSetting effectScale = new NumberSetting("Scale", 0.1, 10.0, 4.0, 0.1);
    private final BooleanSetting effectFill = new BooleanSetting("Fill Hand", false);

    /** Everything the shader reads. */
    public record Effect(float red, float green, float blue, float strength,
                         float index, float speed, float scale, boolean fill, float time) {
    }

    /** The hand effect, or null when there's nothing to draw. */
    public static Effect effect() {
        // Returns null in four cases: no instance, disabled, Off, or a strength of 0 or less.
        HandTweaksModule m = instance;
        if (m == null || !m.isEnabled()) return null;
        Effects e = m.effect.getValue();
        if (e == Effects.Off || m.effectStrength.getValue() <= 0) return null;
        // Colour channels are split into 0 to 1 floats. Example: 0x804020 gives red 128/255 ≈
        // 0.502, green 64/255 ≈ 0.251 and blue 32/255 ≈ 0.125.
        int rgb = m.effectColor.getRGB();
        return new Effect(
                ((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f,
                (float) m.effectStrength.getValue(),
                e.ordinal(),
                (float) m.effectSpeed.getValue(),
                (float) m.effectScale.getValue(),
                m.effectFill.getValue(),
                // wraps every 1000 seconds so the float keeps enough precision
                (System.nanoTime() % 1_000_000_000_000L) / 1e9f);
    }

    /**
     * These nine values only leave the module through customSwing.
     */
    private final NumberSetting customX = new NumberSetting("Custom X", -2.0, 2.0, 0.56, 0.01);
    private final NumberSetting customY = new NumberSetting("Custom Y", -2.0, 2.0, -0.32, 0.01);
    private final NumberSetting customZ = new NumberSetting("Custom Z", -2.0, 2.0, -0.72, 0.01);
    private final NumberSetting customPitch = new NumberSetting("Custom Pitch", -180.0, 180.0, 0.0, 1.0);
    private final NumberSetting customYaw = new NumberSetting("Custom Yaw", -180.0, 180.0, 0.0, 1.0);
    private final NumberSetting customRoll = new NumberSetting("Custom Roll", -180.0, 180.0, 0.0, 1.0);
    private final NumberSetting swingPitch = new NumberSetting("Swing Pitch", -180.0, 180.0, -60.0, 1.0);
    private final NumberSetting swingYaw = new NumberSetting("Swing Yaw", -180.0, 180.0, 0.0, 1.0);
    private final NumberSetting swingRoll = new NumberSetting("Swing Roll", -180.0, 180.0, 0.0, 1.0);
    private final NumberSetting speed = new NumberSetting("Speed", 0.5, 4.0, 1.0, 0.1);
    private final BooleanSetting restart = new BooleanSetting("Restart instantly", false);

    public enum Style {Normal, Smooth, Swipe, Stab, Custom}

    private final EnumSetting<Style> style = new EnumSetting<>("Style", Style.Normal);

    public HandTweaksModule() {
        super("Hand Tweaks", "Position, scale and restyle your first person hands", Category.RENDER, false);
        instance = this;

        // The order here sets the settings order: swing, effect, custom pose, then the main hand
        // and the off hand.
        addSettings(style, speed, restart);
        addSettings(effect, effectColor, effectStrength, effectSpeed, effectScale, effectFill);
        addSettings(customX, customY, customZ, customPitch, customYaw, customRoll,
                swingPitch, swingYaw, swingRoll);
        addSettings(mainHand.settings());
        addSettings(offHand.settings());

        style.tab("Swing");
        speed.tab("Swing");
        restart.tab("Swing");
        // The custom pose and swing angles are shown only while Style.Custom is selected.
        for (Setting s : new Setting[]{customX, customY, customZ, customPitch, customYaw, customRoll,
                swingPitch, swingYaw, swingRoll}) {
            s.tab("Custom swing");
            s.visibleWhen(() -> style.getValue() == Style.Custom);
        }
        effect.tab("Effect");
        for (Setting s : new Setting[]{effectColor, effectStrength, effectSpeed, effectScale}) {
            s.tab("Effect");
            s.visibleWhen(() -> effect.getValue() != Effects.Off);
        }
        effectFill.tab("Effect");
        // Fill Hand is offered only for Glow. The other effect options appear for any effect
        // except Off.
        effectFill.visibleWhen(() -> effect.getValue() == Effects.Glow);
        for (Setting s : mainHand.settings()) s.tab("Main hand");
        for (Setting s : offHand.settings()) s.tab("Off hand");
    }

    /** Custom swing values, or null before the module exists. */
    public static double[] customSwing() {
        HandTweaksModule m = instance;
        if (m == null) return null;
        return new double[]{m.customX.getValue(), m.customY.getValue(), m.customZ.getValue(),
                m.customPitch.getValue(), m.customYaw.getValue(), m.customRoll.getValue(),
                m.swingPitch.getValue(), m.swingYaw.getValue(), m.swingRoll.getValue()};
    }

    /** Null when off, so the call site skips the push and the multiply. */
    public static HandOffset offsetFor(boolean isMainHand) {
        HandTweaksModule m = instance;
        if (m == null || !m.isEnabled()) return null;
        return isMainHand ? m.mainHand : m.offHand;
    }

    /** Translate, then rotate by this hand's offset; nothing when off or at the default pose. */
    public static void applyPlacement(class_4587 matrices, boolean isMainHand) {
        HandOffset o = offsetFor(isMainHand);
        if (o == null || o.isDefault()) return;
        matrices.method_46416((float) o.x.getValue(), (float) o.y.getValue(), (float) o.z.getValue());
        if (o.pitch.getValue() != 0) matrices.method_22907(class_7833.field_40714.rotationDegrees((float) o.pitch.getValue()));
        if (o.yaw.getValue() != 0) matrices.method_22907(class_7833.field_40716.rotationDegrees((float) o.yaw.getValue()));
        if (o.roll.getValue() != 0) matrices.method_22907(class_7833.field_40718.rotationDegrees((float) o.roll.getValue()));
    }

    public static float scaleFor(boolean isMainHand) {
        // Returns 1 when the module is inactive, otherwise the hand's scale even at the default
        // pose.
        HandOffset o = offsetFor(isMainHand);
        return o == null ? 1f : o.scale();
    }

    public static Style style() {
        return instance == null || !instance.isEnabled() ? Style.Normal : instance.style.getValue();
    }

    public static HandTweaksModule get() {
        return instance;
    }

    /** Vanilla ticks divided by speed, rounded, at least 1. */
    public static int duration(int vanillaTicks) {
        HandTweaksModule m = instance;
        if (m == null || !m.isEnabled()) return vanillaTicks;
        int scaled = (int) Math.round(vanillaTicks / m.speed.getValue());
        return Math.max(1, scaled);
    }

    /** Whether a new swing restarts the animation at once. */
    public static boolean restartsImmediately() {
        HandTweaksModule m = instance;
        return m != null && m.isEnabled() && m.restart.getValue();
    }
}

/*
 * Picks one of three motion blur resource ids, all in the "aurora" namespace, from a strength
 * preset. The constructor registers the Strength setting, which defaults to Medium, and records
 * the instance that get() returns; effect() reads the setting on each call and returns the
 * matching id.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.EnumSetting;

import net.minecraft.class_2960;

public final class MotionBlurModule extends dev.weldera.aurora.module.Module {

    /** Strength preset. */
    public enum Strength { Low, Medium, High }

    private static final class_2960 LOW = class_2960.method_60655("aurora", "motion_blur_low");
    private static final class_2960 MEDIUM = class_2960.method_60655("aurora", "motion_blur_medium");
    private static final class_2960 HIGH = class_2960.method_60655("aurora", "motion_blur_high");

    private static MotionBlurModule instance;

    private final EnumSetting<Strength> strength = new EnumSetting<>("Strength", Strength.Medium);

    public MotionBlurModule() {
        super("Motion Blur", "Smooth camera trails", Category.RENDER, false);
        instance = this;
        addSettings(strength);
    }

    public static MotionBlurModule get() {
        return instance;
    }

    /** The effect that matches the current strength preset. */
    public class_2960 effect() {
        // The switch expression covers every Strength constant, so a new constant with no case
        // here fails to compile.
        return switch (strength.getValue()) {
            case Low -> LOW;
            case Medium -> MEDIUM;
            case High -> HIGH;
        };
    }
}

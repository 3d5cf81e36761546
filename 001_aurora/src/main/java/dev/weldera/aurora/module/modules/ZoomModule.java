/*
 * Turns a keybind and mouse scrolling into a zoom divisor and related camera options. onTick
 * decides from the key, in hold or toggle mode, whether zoom is active and passes that and the
 * scroll step count to the ZoomHelper. divisor(tickDelta) reads the helper's current value, caches
 * it as lastDivisor, and resets steps and the helper when not zooming; sensitivityDivisor depends
 * on that cache, so it reflects the latest divisor() call. mouseZoom changes the shared step
 * count, and onDisable clears all state.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.util.KeyUtil;
import dev.weldera.aurora.zoom.Interpolator;
import dev.weldera.aurora.zoom.TransitionType;
import dev.weldera.aurora.zoom.ZoomHelper;

import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;

public final class ZoomModule extends Module {

    private static ZoomModule instance;

    public static ZoomModule get() {
        return instance;
    }

    private final KeybindSetting zoomKey = new KeybindSetting("Zoom Key", 67);
    private final BooleanSetting toggle = new BooleanSetting("Toggle", false);
    private final NumberSetting initialZoom = new NumberSetting("Initial zoom", 1, 16, 4, 1);
    private final NumberSetting zoomInTime = new NumberSetting("Zoom in time", 0.1, 3, 1, 0.1);
    private final NumberSetting zoomOutTime = new NumberSetting("Zoom out time", 0.1, 3, 0.5, 0.1);
    private final EnumSetting<TransitionType> transitionIn = new EnumSetting<>("Transition in", TransitionType.EaseOutExp);
    private final EnumSetting<TransitionType> transitionOut = new EnumSetting<>("Transition out", TransitionType.EaseOutExp);
    private final BooleanSetting scrollZoom = new BooleanSetting("Scroll zoom", true);
    private final NumberSetting scrollSteps = new NumberSetting("Steps", 1, 30, 10, 1);
    private final NumberSetting zoomPerStep = new NumberSetting("Zoom per step", 110, 300, 150, 10);
    private final NumberSetting scrollSmoothness = new NumberSetting("Smoothness", 0, 100, 70, 5);
    private final BooleanSetting retainSteps = new BooleanSetting("Retain steps", false);
    private final NumberSetting relativeSensitivity = new NumberSetting("Relative sensitivity", 0, 100, 100, 5);
    private final BooleanSetting relativeViewBobbing = new BooleanSetting("Relative view bobbing", true);
    private final NumberSetting cinematicCamera = new NumberSetting("Cinematic camera", 0, 250, 0, 10);
    private final BooleanSetting affectHandFov = new BooleanSetting("Affect hand FOV", true);

    /**
     * The helper reads settings through suppliers, so edits apply without rebuilding it; the
     * smooth interpolator gets Smoothness scaled from 0..100 to a 0..1 fraction, combined with 1
     * and 0.1.
     */
    private final ZoomHelper helper = new ZoomHelper(
            new Interpolator.TransitionInterpolator(transitionIn::getValue, transitionOut::getValue,
                    zoomInTime::getValue, zoomOutTime::getValue),
            new Interpolator.SmoothInterpolator(() -> class_3532.method_16436(scrollSmoothness.getValue() / 100.0, 1, 0.1)),
            initialZoom::getValueInt, zoomPerStep::getValueInt, scrollSteps::getValueInt);

    private boolean zooming;
    private boolean keyWasDown;
    /**
     * Scroll steps: changed by mouseZoom, passed on by onTick, cleared by divisor and onDisable.
     */
    private int steps;
    private double lastDivisor = 1;

    public ZoomModule() {
        super("Zoom", "Hold key to zoom", Category.PLAYER, false);
        instance = this;
        addSettings(zoomKey, toggle, initialZoom, zoomInTime, zoomOutTime, transitionIn, transitionOut,
                scrollZoom, scrollSteps, zoomPerStep, scrollSmoothness, retainSteps,
                relativeSensitivity, relativeViewBobbing, cinematicCamera, affectHandFov);
        scrollZoom.children(scrollSteps, zoomPerStep, scrollSmoothness, retainSteps);
    }

    @Override
    public void onTick() {
        int key = zoomKey.getKey();
        // An unbound key (GLFW_KEY_UNKNOWN) never counts as held.
        boolean down = key != GLFW.GLFW_KEY_UNKNOWN && KeyUtil.isKeyPressedInGame(key);
        if (toggle.getValue()) {
            // Toggle mode flips only on the press edge; because keyWasDown is updated every tick,
            // holding the key does not flip it again.
            if (down && !keyWasDown) {
                zooming = !zooming;
            }
        } else {
            zooming = down;
        }
        keyWasDown = down;
        helper.tick(zooming, steps);
    }

    @Override
    public void onDisable() {
        zooming = false;
        keyWasDown = false;
        steps = 0;
        lastDivisor = 1;
        helper.setToZero();
    }

    public boolean zooming() {
        return isEnabled() && zooming;
    }

    public float divisor(float tickDelta) {
        if (!isEnabled()) {
            return 1f;
        }
        // These resets run inside divisor, not onTick, so they take effect only when divisor is
        // called; with Retain steps on, the scroll level carries over to the next zoom.
        if (!zooming) {
            if (!retainSteps.getValue()) {
                steps = 0;
            }
            helper.reset();
        }
        double zoomDivisor = helper.getZoomDivisor(tickDelta);
        lastDivisor = zoomDivisor;
        return (float) zoomDivisor;
    }

    public double lastDivisor() {
        return isEnabled() ? lastDivisor : 1d;
    }

    public boolean scrollCaptures() {
        return zooming() && scrollZoom.getValue();
    }

    public void mouseZoom(double delta) {
        if (delta > 0) {
            steps++;
        } else if (delta < 0) {
            steps--;
        }
        // Bounds steps by 0 and the Steps setting, so a lowered setting is applied here on the
        // next scroll; a delta of exactly 0 leaves steps as they were.
        steps = class_3532.method_15340(steps, 0, scrollSteps.getValueInt());
    }

    public double sensitivityDivisor() {
        // Relative sensitivity, scaled to a 0..1 fraction, is combined with 1 and the cached
        // divisor, which lastDivisor() reports as 1 while disabled.
        return class_3532.method_16436(relativeSensitivity.getValue() / 100.0, 1, lastDivisor());
    }

    public boolean cinematicActive() {
        return zooming() && cinematicCamera.getValue() > 0;
    }

    public double cinematicFactor() {
        // Divides the setting by 100, so 150 gives 1.5.
        return cinematicCamera.getValue() / 100.0;
    }

    public boolean relativeViewBobbing() {
        return relativeViewBobbing.getValue();
    }

    public boolean affectsHandFov() {
        return affectHandFov.getValue();
    }
}

/*
 * Holds the settings and on-screen position for a keystrokes HUD, while KeystrokesHud does the
 * drawing. Each HUD frame, onHudRender passes hudX and hudY to KeystrokesHud.draw and keeps the
 * returned bounds for getLastBounds. The position is saved and restored through writeExtra and
 * readExtra, and moved by setHudPos. The public getters hand the current setting values to the
 * renderer, and the Scale setting also serves as the HUD scale through getHudScale and
 * setHudScale.
 */
package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.hud.KeystrokesHud;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class KeystrokesModule extends dev.weldera.aurora.module.Module implements DraggableHud {

    /** The live instance, for the HUD renderer to read settings from. */
    public static KeystrokesModule get() {
        return instance;
    }

    /**
     * Set by the constructor, so get() returns null until a KeystrokesModule has been built, and
     * returns the most recently built one after that.
     */
    private static KeystrokesModule instance;

    private final BooleanSetting showKeys = new BooleanSetting("Show Keys", true);
    private final BooleanSetting showMouse = new BooleanSetting("Show Mouse", true);
    private final BooleanSetting showCps = new BooleanSetting("Show CPS", true);
    private final BooleanSetting highlightSelected = new BooleanSetting("Highlight Slot", false);
    /** Master scale for the whole display. */
    private final NumberSetting scale = new NumberSetting("Scale", 0.5, 3.0, 0.9, 0.05);
    /** Key cell size before {@link #scale}. */
    private final NumberSetting keySize = new NumberSetting("Key Size", 8.0, 40.0, 20.0, 1.0);
    /** Extra pixel gap between adjacent key cells. */
    private final NumberSetting gap = new NumberSetting("Gap", 0.0, 10.0, 0.0, 1.0);
    /** Mouse buttons row height before {@link #scale}. */
    private final NumberSetting mouseHeight = new NumberSetting("Mouse Height", 8.0, 40.0, 20.0, 1.0);
    private final ColorSetting idleBg = new ColorSetting("Key color", 0x00FFFFFF);
    private final ColorSetting pressedBg = new ColorSetting("Pressed color", 0x5ED66FC9);
    private final ColorSetting idleText = new ColorSetting("Text color", 0xFFFFFFFF);
    private final ColorSetting pressedText = new ColorSetting("Pressed text", 0xFFFFFFFF);
    private final ColorSetting border = new ColorSetting("Border", 0x00000000);
    private final ColorSetting accent = new ColorSetting("Accent", 0xFF570247);
    private final ColorSetting cpsText = new ColorSetting("CPS Text", 0xFFB4B4B4);

    // HUD position (module-owned; holds across disable/enable, persisted to the config).
    private int hudX = 8;
    private int hudY = 8;
    /** Screen-space {x, y, w, h} of the last rendered frame, for the editor's hit-testing. */
    private int[] lastBounds = {8, 8, 0, 0};

    public KeystrokesModule() {
        super("Keystrokes", "Key and click display", Category.HUD, true);
        instance = this;
        // All fifteen settings are registered here before the calls below nest them under toggles
        // or assign them tabs.
        addSettings(showKeys, showMouse, showCps, highlightSelected, scale, keySize, gap, mouseHeight,
                idleBg, pressedBg, idleText, pressedText, border, accent, cpsText);

        // What is drawn — dimensions nest under what they affect.
        showKeys.children(keySize, highlightSelected);
        showMouse.children(mouseHeight);
        showCps.children(cpsText);

        // Layout — split into Keys and Mouse tabs.
        showKeys.tab("Keys");
        gap.tab("Keys");
        showMouse.tab("Mouse");
        showCps.tab("Mouse");
        // Look and feel.
        scale.tab("Style");
        idleBg.tab("Style");
        pressedBg.tab("Style");
        idleText.tab("Style");
        pressedText.tab("Style");
        border.tab("Style");
        accent.tab("Style");

        // This only hides the toggle in the list: showCps() still returns the stored value whether
        // or not Show Mouse is on.
        showCps.visibleWhen(showMouse::getValue);
    }

    @Override
    public void onHudRender(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn while mc.field_1724 is null or mc.field_1690.field_1842 is set, and
        // lastBounds then keeps whatever the last drawn frame stored.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        lastBounds = KeystrokesHud.draw(ctx, mc, hudX, hudY);
    }

    @Override
    public void writeExtra(JsonObject obj) {
        // The keys "hudX" and "hudY" must match the ones read in readExtra, or a saved position
        // will not load back.
        obj.addProperty("hudX", hudX);
        obj.addProperty("hudY", hudY);
    }

    @Override
    public void readExtra(JsonObject obj) {
        // A missing key leaves the current value, which is the default 8 on a fresh module; a key
        // present with a non-numeric value makes Gson's getAsInt throw.
        if (obj.has("hudX")) hudX = obj.get("hudX").getAsInt();
        if (obj.has("hudY")) hudY = obj.get("hudY").getAsInt();
    }

    @Override
    public int getHudX() {
        return hudX;
    }

    @Override
    public int getHudY() {
        return hudY;
    }

    @Override
    public void setHudPos(int x, int y) {
        // Only the position changes here; lastBounds is replaced at the next drawn frame.
        hudX = x;
        hudY = y;
    }

    @Override
    public int[] getLastBounds() {
        // Returns the stored array itself rather than a copy.
        return lastBounds;
    }

    // ---- getters for the renderer ----
    public boolean showKeys() {
        return showKeys.getValue();
    }

    public boolean showMouse() {
        return showMouse.getValue();
    }

    public boolean showCps() {
        return showCps.getValue();
    }

    public boolean highlightSelected() {
        return highlightSelected.getValue();
    }

    public double scale() {
        return scale.getValue();
    }

    @Override
    public float getHudScale() {
        // Narrows the double setting to float; setHudScale writes the same setting back, so
        // resizing through the HUD rig and editing Scale change one value.
        return (float) scale.getValue();
    }

    @Override
    public void setHudScale(float s) {
        scale.setValue(s);
    }

    /** Keystrokes changes its own dimensions with {@link #scale}, so the HUD rig stays 1:1. */
    @Override
    public boolean scalesItself() {
        return true;
    }

    public int keySize() {
        return keySize.getValueInt();
    }

    public int gap() {
        return gap.getValueInt();
    }

    public int mouseHeight() {
        return mouseHeight.getValueInt();
    }

    public int idleBg() {
        return idleBg.getARGB();
    }

    public int pressedBg() {
        return pressedBg.getARGB();
    }

    public int idleText() {
        return idleText.getARGB();
    }

    public int pressedText() {
        return pressedText.getARGB();
    }

    public int border() {
        return border.getARGB();
    }

    public int accent() {
        return accent.getARGB();
    }

    public int cpsText() {
        return cpsText.getARGB();
    }
}

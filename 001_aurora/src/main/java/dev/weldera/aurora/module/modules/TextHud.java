package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.gui.HudStyle;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;

import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A draggable text-block HUD feature - where it appears is set by dragging it in the HUD editor.
 * Subclasses only supply {@link #lines()}; this class draws them in a panel at the saved position.
 */
public abstract class TextHud extends dev.weldera.aurora.module.Module implements DraggableHud {

    /**
     * Filled panel is drawn only when on; the bounds below keep their full size either way.
     */
    protected final BooleanSetting background = new BooleanSetting("Background", true);
    protected final BooleanSetting shadow     = new BooleanSetting("Shadow", true);
    protected final ColorSetting accent       = new ColorSetting("Accent", 0xFFB794F6, false);

    /**
     * Saved as key + "X" and key + "Y"; a key of "fps" writes "fpsX" and "fpsY", so keys must
     * differ between HUDs.
     */
    private final String key;   // JSON prefix for this HUD's saved position
    protected int hudX, hudY;
    private int[] lastBounds;

    protected TextHud(String name, String desc, String key, int defX, int defY) {
        super(name, desc, Category.HUD, false);
        this.key = key;
        this.hudX = defX;
        this.hudY = defY;
        // Zero size until the first frame that actually draws.
        this.lastBounds = new int[]{defX, defY, 0, 0};
        addSettings(background, shadow, accent);
    }

    /** The text lines to display this frame; empty hides the block. */
    protected abstract List<String> lines();

    /** Stand-in lines shown in the HUD editor when {@link #lines()} is empty, so the feature can be placed without waiting for a real trigger. */
    protected List<String> placeholder() { return List.of(getName()); }

    /** Optional sprite drawn before line {@code i}; null for none. */
    protected class_2960 icon(int i) { return null; }

    /** Extra width reserved in the panel for line icons. */
    protected int iconWidth() { return 0; }

    @Override
    public void onHudRender(class_332 ctx) {
        var client = class_310.method_1551();
        // Bounds drop to zero size on frames where nothing is drawn, so getLastBounds never
        // reports a box from an earlier frame.
        if (client.field_1724 == null || client.field_1690.field_1842) { clearBounds(); return; }
        List<String> textLines = lines();
        boolean editing = client.field_1755 instanceof HudEditorScreen;
        if (textLines.isEmpty()) {
            // Placeholder text only ever appears while the HUD editor is open; outside it an empty
            // list hides the block.
            if (!editing) { clearBounds(); return; }
            textLines = placeholder();
            if (textLines.isEmpty()) { clearBounds(); return; }
        }
        class_327 font = client.field_1772;
        // With a font height of 9, lineH is 11 and three lines give h = 33 - 2 + 10 = 41; the -2
        // drops the gap after the last line.
        int pad = 5, lineH = font.field_2000 + 2;
        int max = 0;
        for (String s : textLines) max = Math.max(max, font.method_1727(s));
        // Room for padding on both sides plus whatever the subclass reserves for icons.
        int w = max + pad * 2 + iconWidth(), h = textLines.size() * lineH - 2 + pad * 2;

        // Alpha is forced to opaque whatever the accent's own alpha is.
        if (background.getValue()) HudStyle.panel(ctx, hudX, hudY, w, h, 0xFF000000 | accent.getRGB());

        boolean shadowOn = shadow.getValue();
        int tx = hudX + pad, ty = hudY + pad;
        for (int i = 0; i < textLines.size(); i++, ty += lineH) {
            class_2960 ic = icon(i);
            // Text moves 15 px right only on lines with an icon; the panel grows only by
            // iconWidth(), so subclasses returning icons must reserve room there.
            if (ic != null) ctx.method_52706(class_10799.field_56883, ic, tx, ty - 2, 12, 12);
            ctx.method_51433(font, textLines.get(i), tx + (ic != null ? 15 : 0), ty, 0xFFEDEFF7, shadowOn);
        }
        lastBounds = new int[]{hudX, hudY, w, h};
    }

    /** {@code {x, y, 0, 0}} whenever nothing is drawn this frame. */
    private void clearBounds() { lastBounds = new int[]{hudX, hudY, 0, 0}; }

    @Override
    public void writeExtra(JsonObject o) {
        o.addProperty(key + "X", hudX);
        o.addProperty(key + "Y", hudY);
    }

    @Override
    public void readExtra(JsonObject o) {
        // Missing keys keep the current position, which starts as the constructor default.
        if (o.has(key + "X")) hudX = o.get(key + "X").getAsInt();
        if (o.has(key + "Y")) hudY = o.get(key + "Y").getAsInt();
    }

    @Override public int getHudX() { return hudX; }
    @Override public int getHudY() { return hudY; }
    @Override public void setHudPos(int x, int y) { hudX = x; hudY = y; }
    @Override public int[] getLastBounds() { return lastBounds; }

}

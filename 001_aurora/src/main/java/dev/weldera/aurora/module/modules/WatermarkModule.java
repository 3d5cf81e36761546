/*
 * Draws a movable HUD badge: a main text tinted per character, either as a two-color gradient or a
 * time-based rainbow, an optional subtitle line below it, an optional rounded background, and
 * optional shadows. onHudRender measures the text, sizes the box from fixed padding, draws it at
 * hudX/hudY, and records the drawn rectangle in lastBounds. The DraggableHud methods expose and
 * move that position, and writeExtra/readExtra store it under hudX/hudY in JSON. The constructor
 * sets the static instance, so get() returns null until one is built.
 */
package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.Round;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.StringSetting;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class WatermarkModule extends Module implements DraggableHud {

    private static final int PAD_X = 5;
    private static final int PAD_Y = 3;

    private static WatermarkModule instance;

    public static WatermarkModule get() {
        return instance;
    }

    private final StringSetting text = new StringSetting("Text", "Aurora", 32);
    private final StringSetting subText = new StringSetting("Subtitle", "", 32);
    private final BooleanSetting rainbow = new BooleanSetting("Rainbow", false);
    private final ColorSetting colorA = new ColorSetting("Text color 1", 0xFFB794F6, false);
    private final ColorSetting colorB = new ColorSetting("Text color 2", 0xFF9F7AEA, false);
    private final ColorSetting subColor = new ColorSetting("Subtitle color", 0xFF9AA0B4, false);
    private final BooleanSetting background = new BooleanSetting("Background", true);
    private final ColorSetting bgColor = new ColorSetting("Background color", 0x640C0C0C, true);
    private final BooleanSetting shadow = new BooleanSetting("Shadow", true);

    private int hudX = 4;
    private int hudY = 30;
    /**
     * Holds x, y, width and height of the badge as last drawn; until the first render it is {4, 4,
     * 0, 0}, which does not match the default hudY of 30.
     */
    private int[] lastBounds = {4, 4, 0, 0};

    public WatermarkModule() {
        super("Watermark", "Custom client badge", Category.HUD, false);
        instance = this;
        addSettings(text, subText, rainbow, colorA, colorB, subColor, background, bgColor, shadow);
        // The two gradient colors are hidden while Rainbow is on because that mode ignores them.
        text.children(rainbow, colorA, colorB);
        subText.children(subColor);
        background.children(bgColor);
        colorA.visibleWhen(() -> !rainbow.getValue());
        colorB.visibleWhen(() -> !rainbow.getValue());
    }

    @Override
    public void onHudRender(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        // When this returns early, nothing is drawn and lastBounds keeps its previous value.
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }

        String str = text.getValue();
        // An empty Text setting falls back to the default label, so the main line is never empty.
        if (str.isEmpty()) {
            str = "Aurora";
        }
        String sub = subText.getValue();

        class_327 tr = mc.field_1772;
        int lineHeight = tr.field_2000;
        boolean hasSub = !sub.isEmpty();

        int textW = Math.max(tr.method_1727(str), hasSub ? tr.method_1727(sub) : 0);
        int w = textW + PAD_X * 2;
        int h = lineHeight + (hasSub ? lineHeight + 1 : 0) + PAD_Y * 2;

        if (background.getValue()) {
            Round.rect(ctx, hudX, hudY, w, h, 6, bgColor.getARGB());
        }

        // Draw glyph by glyph so each character gets its own gradient/rainbow color
        int x = hudX + PAD_X;
        int y = hudY + PAD_Y;
        int len = str.length();
        boolean shadowOn = shadow.getValue();
        for (int i = 0; i < len; i++) {
            String glyph = String.valueOf(str.charAt(i));
            // t runs from 0 at the first glyph to 1 at the last, so glyph 2 of 5 gets 0.5; a
            // one-character text uses colorA alone.
            float t = len <= 1 ? 0f : i / (float) (len - 1);
            int color = rainbow.getValue() ? rainbow(i) : lerp(colorA.getARGB(), colorB.getARGB(), t);
            if (shadowOn) {
                // The shift and per-byte mask quarter each channel (0xFF becomes 0x3F) and drop
                // bits shifted across channels, with alpha fixed at 0xC0, giving a dim copy one
                // pixel down and right.
                int shadowColor = 0xC0000000 | (color >> 2) & 0x3F3F3F;
                ctx.method_51433(tr, glyph, x + 1, y + 1, shadowColor, false);
            }
            ctx.method_51433(tr, glyph, x, y, color, false);
            x += tr.method_1727(glyph);
        }

        if (hasSub) {
            // The subtitle is drawn in one call and one color with alpha forced opaque, and
            // shadowOn is passed through instead of drawing a manual shadow.
            ctx.method_51433(tr, sub, hudX + PAD_X, y + lineHeight + 1, 0xFF000000 | subColor.getRGB(), shadowOn);
        }

        // A new array is built each frame, so an array already returned by getLastBounds never
        // changes.
        lastBounds = new int[]{hudX, hudY, w, h};
    }

    private static int rainbow(int index) {
        // Hue loops every 3000 ms and each glyph is offset by 0.05, so at 1500 ms into the cycle
        // glyph 4 gets 0.5 + 0.2 = 0.7; only the low 24 bits are kept and alpha is made opaque.
        float hue = ((System.currentTimeMillis() % 3000L) / 3000f + index * 0.05f) % 1f;
        return 0xFF000000 | (class_3532.method_15369(hue, 0.7f, 1f) & 0xFFFFFF);
    }

    /**
     * Interpolates the four 8-bit channels separately and rounds, so t = 0 returns a and t = 1
     * returns b; halfway from 0x00 to 0xFF gives 128.
     */
    private static int lerp(int a, int b, float t) {
        int aa = a >>> 24 & 0xFF;
        int ar = a >>> 16 & 0xFF;
        int ag = a >>> 8 & 0xFF;
        int ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF;
        int br = b >>> 16 & 0xFF;
        int bg = b >>> 8 & 0xFF;
        int bb = b & 0xFF;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    @Override public int getHudX() { return hudX; }
    @Override public int getHudY() { return hudY; }
    @Override public void setHudPos(int x, int y) { hudX = x; hudY = y; }
    @Override public int[] getLastBounds() { return lastBounds; }

    @Override public void writeExtra(JsonObject json) { json.addProperty("hudX", hudX); json.addProperty("hudY", hudY); }
    /**
     * Keys absent from the JSON leave the current position unchanged.
     */
    @Override public void readExtra(JsonObject json) {
        if (json.has("hudX")) hudX = json.get("hudX").getAsInt();
        if (json.has("hudY")) hudY = json.get("hudY").getAsInt();
    }
}

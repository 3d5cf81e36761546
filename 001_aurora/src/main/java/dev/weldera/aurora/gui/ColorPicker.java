/*
 * Edits one colour held as hue, saturation and value floats plus an alpha byte, and rebuilds ARGB
 * on demand through argb(). render lays out the saturation/value square, hue strip, optional alpha
 * strip, hex field and swatches, and stores their rectangles. mouseClicked and mouseDragged use
 * those stored rectangles, so hit-testing follows the last render. A click inside the square or a
 * strip sets a drag flag, mouseDragged keeps updating from it, and mouseReleased clears it. Typing
 * into the focused hex field applies the colour once six digits are in, and Ctrl+C and Ctrl+V work
 * whether or not the field has focus.
 */
package dev.weldera.aurora.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * HSV color picker panel with an optional alpha strip, a hex field and preset
 * swatches. Rendering records the hit areas; all interaction goes through
 * mouseClicked/mouseDragged/mouseReleased and the key handlers.
 */
public final class ColorPicker {
    /**
     * Fixed panel size; the caller places the panel by passing its corner to render.
     */
    public static final int W = 192, H = 172;
    private static final int[] SWATCHES = {
            0xFFB794F6, 0xFF7AA2F7, 0xFF7DCFB6, 0xFFF7768E, 0xFFE0AF68, 0xFFEDEFF7
    };

    /**
     * Each component is kept in 0..1 by the mouse updates.
     */
    private float h, s = 1f, v = 1f;
    private int alpha = 0xFF;
    private boolean hasAlpha;

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private Rect panel = new Rect(0, 0, 0, 0);
    /**
     * alphaRect is null whenever no alpha strip was drawn, which the click handler and updateAlpha
     * check.
     */
    private Rect svRect = new Rect(0, 0, 0, 0), hueRect = new Rect(0, 0, 0, 0), alphaRect;
    private Rect hexRect = new Rect(0, 0, 0, 0);
    /**
     * Each entry pairs a swatch Rect with its ARGB colour.
     */
    private final List<Object[]> presetHits = new ArrayList<>();

    private boolean dragSV, dragHue, dragAlpha, hexFocused;
    private String hexBuf = "";

    public ColorPicker(boolean hasAlpha) { this.hasAlpha = hasAlpha; }

    public void set(int argb, boolean withAlpha) {
        this.hasAlpha = withAlpha;
        set(argb);
    }

    public void set(int argb) {
        float[] hsv = Gradients.toHsv(argb);
        this.h = hsv[0]; this.s = hsv[1]; this.v = hsv[2];
        // ">>> 24" takes the top byte unsigned, so 0x80FF0000 gives 0x80; without an alpha strip
        // the colour is forced opaque.
        this.alpha = hasAlpha ? (argb >>> 24) : 0xFF;
        this.hexFocused = false; this.hexBuf = "";
        // Any drag in progress is stopped so the next mouse move can't overwrite the colour just
        // set.
        dragAlpha = dragHue = dragSV = false;
    }

    public int argb() {
        int rgb = Gradients.hsv(h, s, v) & 0xFFFFFF;
        return ((hasAlpha ? alpha : 0xFF) << 24) | rgb;
    }

    public void render(class_332 ctx, class_327 tr, int px, int py, int mx, int my) {
        panel = new Rect(px, py, W, H);
        Round.framed(ctx, px, py, W, H, 10, 0xF11B1E2B, 0x24FFFFFF);
        int pad = 12, svW = 118, svH = 96;
        int svX = px + pad, svY = py + pad;
        ctx.method_25290(class_10799.field_56883, Gradients.sv(h, svW, svH), svX, svY,
                0, 0, svW, svH, svW, svH);
        svRect = new Rect(svX, svY, svW, svH);
        int cur = Gradients.hsv(h, s, v);
        // The marker maps s across svW - 1 pixels: s = 0.5 gives round(58.5) = 59 px from the
        // left; v = 1 puts it on the top row.
        int selX = svX + Math.round(s * (svW - 1));
        int selY = svY + Math.round((1f - v) * (svH - 1));
        Round.rect(ctx, selX - 3, selY - 3, 7, 7, 3, 0xFFFFFFFF);
        Round.rect(ctx, selX - 2, selY - 2, 5, 5, 2, cur);
        // hue strip
        int hueX = svX + svW + 8, hueW = 12;
        ctx.method_25290(class_10799.field_56883, Gradients.hue(hueW, svH), hueX, svY,
                0, 0, hueW, svH, hueW, svH);
        hueRect = new Rect(hueX, svY, hueW, svH);
        Round.rect(ctx, hueX - 2, svY + Math.round(h * (svH - 1)) - 1, hueW + 4, 3, 1, 0xFFFFFFFF);
        // alpha strip
        alphaRect = null;
        if (hasAlpha) {
            // With svW 118 and hueW 12, the strip is 138 px wide, spanning the square, the gap and
            // the hue strip.
            int aY = svY + svH + 6, aW = svW + 8 + hueW;
            Round.rect(ctx, svX, aY, aW, 8, 3, 0x66000000);
            // One 1 px column per step, with alpha rising from 0 at the left column to 255 at
            // column 137.
            for (int i = 0; i < aW; i++)
                ctx.method_25294(svX + i, aY, svX + i + 1, aY + 8,
                        Theme.alpha(cur, Math.round(255f * i / (aW - 1))));
            // At alpha 255 the 3 px knob starts at offset 135, so it ends exactly at the strip's
            // right edge.
            int ax = svX + Math.round((aW - 3) * (alpha / 255f));
            Round.rect(ctx, ax, aY - 2, 3, 12, 1, 0xFFFFFFFF);
            alphaRect = new Rect(svX, aY - 2, aW, 12);
        }
        // preview + hex
        int prevY = svY + svH + (alphaRect != null ? 24 : 12);
        Round.rect(ctx, svX, prevY, 22, 20, 5, cur);
        hexRect = new Rect(svX + 28, prevY + 2, 66, 16);
        Round.rect(ctx, hexRect.x(), hexRect.y(), hexRect.w(), hexRect.h(), 4,
                hexFocused ? Theme.alpha(0xFFB794F6, 60) : 0x1FFFFFFF);
        // While focused, the field shows the typed digits and an underscore cursor instead of the
        // current colour.
        ctx.method_51433(tr, hexFocused ? "#" + hexBuf + "_"
                        : String.format("#%06X", cur & 0xFFFFFF),
                hexRect.x() + 4, hexRect.y() + 4, hexFocused ? 0xFFB794F6 : 0xFFEDEFF7, false);
        // presets
        presetHits.clear();
        int psY = prevY + 28, sw = 20, gap = 4;
        for (int i = 0; i < SWATCHES.length; i++) {
            int bx = svX + i * (sw + gap);
            Round.rect(ctx, bx, psY, sw, 16, 4, SWATCHES[i]);
            presetHits.add(new Object[] { new Rect(bx, psY, sw, 16), SWATCHES[i] });
        }
    }

    /**
     * Order decides overlaps: square, hue, alpha, hex field, then swatches; only a swatch click or
     * a miss clears hex focus in this section.
     */
    public boolean mouseClicked(double mx, double my) {
        if (svRect.has(mx, my)) { hexFocused = false; dragSV = true; updateSV(mx, my); return true; }
        if (hueRect.has(mx, my)) { hexFocused = false; dragHue = true; updateHue(my); return true; }
        if (alphaRect != null && alphaRect.has(mx, my)) {
            hexFocused = false; dragAlpha = true; updateAlpha(mx); return true;
        }
        // Focusing clears the buffer, so the colour stays unchanged until six new digits are
        // typed.
        if (hexRect.has(mx, my)) { hexFocused = true; hexBuf = ""; return true; }
        hexFocused = false;
        for (Object[] p : presetHits) {
            // Goes through set(int), so hasAlpha is kept and the swatch's opaque alpha replaces
            // the current one.
            if (((Rect) p[0]).has(mx, my)) { set((int) p[1]); return true; }
        }
        // Clicks anywhere else inside the panel are still reported as handled.
        return panel.has(mx, my);
    }

    public void mouseDragged(double mx, double my) {
        // Positions outside the rectangles are clamped by the update methods, so a drag can leave
        // the square and pin to its edge.
        if (dragSV) updateSV(mx, my);
        else if (dragHue) updateHue(my);
        else if (dragAlpha) updateAlpha(mx);
    }

    public void mouseReleased() { dragAlpha = dragHue = dragSV = false; }

    public boolean charTyped(char c) {
        if (!hexFocused) return false;
        if (hexBuf.length() < 6 && "0123456789abcdefABCDEF".indexOf(c) >= 0) {
            hexBuf = hexBuf + Character.toString(c).toUpperCase(Locale.ROOT);
            // Runs on every accepted digit but only applies at six, so the colour changes on the
            // sixth keystroke.
            commitHex();
        }
        return true;   // swallow characters while the hex field has focus
    }

    /** Ctrl+C copies the current color as #RRGGBB, Ctrl+V pastes one
     *  (#RRGGBB, #AARRGGBB or 0x…) into this panel. */
    public boolean keyPressed(int key, int modifiers) {
        // Copies only RGB, so alpha is not included.
        if (Clip.isCopy(key, modifiers)) {
            Clip.copy(String.format("#%06X", argb() & 0xFFFFFF));
            return true;
        }
        if (Clip.isPaste(key, modifiers)) {
            pasteHex(Clip.paste());
            return true;
        }
        if (!hexFocused) return false;
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // The shortened buffer is not applied, so the colour stays at the last applied value.
            if (!hexBuf.isEmpty()) hexBuf = hexBuf.substring(0, hexBuf.length() - 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_ESCAPE) {
            // Applies the buffer if it holds six digits, then drops focus either way.
            commitHex();
            hexFocused = false;
            return true;
        }
        return false;
    }

    private void pasteHex(String clip) {
        String t = clip.trim();
        if (t.startsWith("#")) t = t.substring(1);
        else if (t.regionMatches(true, 0, "0x", 0, 2)) t = t.substring(2);
        if (!t.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) return;   // not a color: ignore
        // Only the last six digits give RGB: "#80FF0000" sets pure red, and its first two digits
        // set alpha to 0x80 when the picker has alpha.
        float[] hsv = Gradients.toHsv(0xFF000000 | Integer.parseInt(t.substring(t.length() - 6), 16));
        h = hsv[0]; s = hsv[1]; v = hsv[2];
        if (hasAlpha && t.length() == 8) alpha = Integer.parseInt(t.substring(0, 2), 16);
        hexFocused = false; hexBuf = "";
    }

    private void commitHex() {
        if (hexBuf.length() != 6) return;
        try {
            float[] hsv = Gradients.toHsv(0xFF000000 | Integer.parseInt(hexBuf, 16));
            h = hsv[0]; s = hsv[1]; v = hsv[2];
        } catch (NumberFormatException ignored) {}
    }

    private void updateSV(double mx, double my) {
        // Dividing by w - 1 makes the last pixel column map to exactly 1; the top row gives v = 1.
        s = clamp01((float) (mx - svRect.x()) / (svRect.w() - 1));
        v = 1f - clamp01((float) (my - svRect.y()) / (svRect.h() - 1));
    }

    private void updateHue(double my) {
        h = clamp01((float) (my - hueRect.y()) / (hueRect.h() - 1));
    }

    private void updateAlpha(double mx) {
        if (alphaRect == null) return;
        // At mx = alphaRect.x() + 137 on a 138 px strip this yields 255.
        alpha = Math.round(clamp01((float) (mx - alphaRect.x()) / (alphaRect.w() - 1)) * 255f);
    }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }
}

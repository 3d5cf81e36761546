/*
 * Draws a keystroke overlay: a row of nine boxes for the hotbar key bindings, and below it a row
 * of LMB and RMB boxes whose combined width matches the key row. Each draw call reads the module's
 * settings, measures every box, then paints under a pushed translate-and-scale matrix and returns
 * the scaled bounds. Press animation values live in static fields shared across calls. They are
 * eased toward 1 or 0 using the time since the previous call, so frame timing sets the fade speed,
 * and drawBox turns each value into blended colours.
 */
package dev.weldera.aurora.hud;

import dev.weldera.aurora.gui.Round;
import dev.weldera.aurora.input.ClickTracker;
import dev.weldera.aurora.input.KeyInput;
import dev.weldera.aurora.module.modules.KeystrokesModule;

import java.util.Objects;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * HUD overlay showing the nine hotbar keys plus LMB/RMB, with animated
 * idle/pressed colours. LMB/RMB boxes can show a CPS sub-line.
 */
public final class KeystrokesHud {
    private KeystrokesHud() {}

    /**
     * Easing speed per second: approach closes this rate times dt of the remaining gap, so a 16 ms
     * frame closes about 26% of it.
     */
    private static final float ANIM_RATE = 16f;
    private static final int PAD_X = 4;
    private static final int LINE_GAP = 1;

    /**
     * Press progress per hotbar slot, from 0 idle to 1 pressed, kept between frames and indexed by
     * slot 0 to 8.
     */
    private static final float[] keyAnim = new float[9];
    private static float lmbAnim, rmbAnim;
    /**
     * Zero means no frame has been timed yet, which makes the first frameDelta return 0.
     */
    private static long lastNanos = 0L;

    /**
     * Renders at (x,y) scaled; returns {x,y,w,h} of the SCALED box so the caller can position.
     */
    public static int[] draw(class_332 ctx, class_310 mc, int x, int y) {
        KeystrokesModule mod = KeystrokesModule.get();
        // Without the module, or with both rows hidden, nothing is drawn and a zero-size box at
        // (x, y) is returned.
        if (mod == null) return new int[]{x, y, 0, 0};

        // Sizes are clamped so boxes are at least 8 px and the gap is never negative.
        int keySize = Math.max(8, mod.keySize());
        int gap = Math.max(0, mod.gap());
        int mouseH = Math.max(8, mod.mouseHeight());
        boolean showKeys = mod.showKeys(), showMouse = mod.showMouse();
        if (!showKeys && !showMouse) return new int[]{x, y, 0, 0};
        boolean showCps = mod.showCps();

        class_327 tr = mc.field_1772;
        Objects.requireNonNull(tr);
        // Vanilla glyph height.
        int fh = 9;

        // ---- Measure the KEY ROW ------------------------------------------
        class_304[] hotbar = mc.field_1690.field_1852;
        String[][] lines = new String[9][];
        int[] boxW = new int[9];
        boolean anyTwoLine = false;

        for (int i = 0; i < 9; i++) {
            // Slots beyond the binding array get an empty label, which splitLabel replaces with
            // the slot number.
            String label = (hotbar != null && i < hotbar.length) ? KeyInput.label(hotbar[i]) : "";
            String[] ln = splitLabel(label, i + 1);
            lines[i] = ln;
            if (ln.length > 1) anyTwoLine = true;
            int textW = 0;
            for (String s : ln) textW = Math.max(textW, tr.method_1727(s));
            // Each box takes the configured size or the widest line plus 4 px padding per side,
            // whichever is larger; keySize 20 with a 50 px label gives 58.
            boxW[i] = Math.max(keySize, textW + 8);
        }
        // Room for two 9 px lines, the 1 px line gap and 3 px slack, which totals 22. If any label
        // wraps, the whole row takes this height so the boxes line up.
        int twoLineH = 2 * fh + LINE_GAP + 3;
        int keyRowH = anyTwoLine ? Math.max(keySize, twoLineH) : keySize;

        // Eight gaps separate nine boxes; with gap 2 and every box 20 wide this is 16 + 180 = 196.
        int rowW = 8 * gap;
        for (int i = 0; i < 9; i++) rowW += boxW[i];
        // With keys hidden, the mouse row sets its own width: two cells, each at least twice
        // keySize or the RMB text width plus 16 px.
        if (!showKeys) {
            keyRowH = 0;
            int cell = Math.max(keySize * 2, tr.method_1727("RMB") + 16);
            rowW = (cell * 2) + gap;
        }
        // The gap between rows counts only when both rows are shown.
        int totalH = (showKeys ? keyRowH : 0) + (showMouse ? ((showKeys ? gap : 0) + mouseH) : 0);

        // Called once per draw so elapsed time is measured from frame to frame.
        float dt = frameDelta();
        int selected = mc.field_1724.method_31548().method_67532();
        // Scale is floored at 0.1 so the box never collapses or flips.
        float scale = (float) Math.max(0.1, mod.scale());
        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        ms.translate(x, y);
        ms.scale(scale, scale);

        // ---- KEYS ROW -------------------------------------------------------
        int cx = 0;
        for (int i = 0; showKeys && i < 9; i++) {
            boolean down = hotbar != null && i < hotbar.length && KeyInput.isDown(mc, hotbar[i]);
            keyAnim[i] = approach(keyAnim[i], down ? 1f : 0f, dt);
            boolean sel = mod.highlightSelected() && i == selected;
            drawBox(ctx, tr, mod, cx, 0, boxW[i], keyRowH, keyAnim[i], sel, lines[i], null);
            cx += boxW[i] + gap;
        }

        // ---- MOUSE ROW ------------------------------------------------------
        if (showMouse) {
            int my = showKeys ? keyRowH + gap : 0;
            // Splits the row width minus one gap into two halves and gives the odd pixel to RMB;
            // rowW 197 with gap 2 gives 97 and 98.
            int leftW = (rowW - gap) / 2;
            int rightW = rowW - gap - leftW;

            boolean lDown = KeyInput.mouseDown(mc, 0);
            boolean rDown = KeyInput.mouseDown(mc, 1);
            lmbAnim = approach(lmbAnim, lDown ? 1f : 0f, dt);
            rmbAnim = approach(rmbAnim, rDown ? 1f : 0f, dt);

            // Sub-line = integer CPS when enabled, else nothing.
            String lCps = showCps ? String.valueOf(ClickTracker.cps(0)) : null;
            String rCps = showCps ? String.valueOf(ClickTracker.cps(1)) : null;

            drawBox(ctx, tr, mod, 0, my, leftW, mouseH, lmbAnim, false,
                    new String[]{"LMB"}, lCps);
            drawBox(ctx, tr, mod, leftW + gap, my, rightW, mouseH, rmbAnim, false,
                    new String[]{"RMB"}, rCps);
        }

        ms.popMatrix();

        // The origin passes through unchanged; only width and height are scaled and rounded, so
        // 196 at scale 1.5 gives 294.
        return new int[]{x, y, Math.round(rowW * scale), Math.round(totalH * scale)};
    }

    /** Idle/pressed colour blend + optional selected-slot accent bar. sub = optional CPS line. */
    private static void drawBox(class_332 ctx, class_327 tr, KeystrokesModule mod, int bx, int by, int w, int h, float anim, boolean selected, String[] mainLines, String sub) {
        int bg = lerp(mod.idleBg(), mod.pressedBg(), anim);
        // The corner radius is capped at 6 and at half the shorter side, so small boxes keep their
        // corners from overlapping.
        int r = Math.min(6, Math.min(w, h) / 2);
        // A border colour with zero alpha skips the frame entirely.
        if ((mod.border() >>> 24) == 0) {
            Round.rect(ctx, bx, by, w, h, r, bg);
        } else {
            Round.framed(ctx, bx, by, w, h, r, bg, mod.border());
        }

        if (selected) {
            // Selected-slot bar: 2 px tall, its top 4 px above the bottom edge, inset 3 px on each
            // side.
            Round.rect(ctx, bx + 3, by + h - 4, w - 6, 2, 1, mod.accent());
        }

        // Stack main lines (centered) + optional CPS sub-line.
        Objects.requireNonNull(tr);
        int fh = 9;
        int nLines = mainLines.length + (sub != null ? 1 : 0);
        // Text block height: two main lines plus a CPS line give 3 * 9 + 2 = 29.
        int block = nLines * fh + (nLines - 1) * LINE_GAP;
        int ty = by + (h - block) / 2;
        // When the block is taller than the box, text starts 1 px below the top and overflows
        // downward rather than starting above the box.
        if (ty < by + 1) ty = by + 1;

        int textColor = lerp(mod.idleText(), mod.pressedText(), anim);
        for (String s : mainLines) {
            centeredText(ctx, tr, s, bx, w, ty, textColor);
            ty += fh + LINE_GAP;
        }
        if (sub != null) {
            // The CPS line fades from its own colour to the pressed text colour.
            int subColor = lerp(mod.cpsText(), mod.pressedText(), anim);
            centeredText(ctx, tr, sub, bx, w, ty, subColor);
        }
    }

    /** Split a key label into at most two lines at the space nearest the middle. */
    private static String[] splitLabel(String label, int slotNum) {
        // A null or blank label falls back to the 1-based slot number.
        String s = (label == null) ? "" : label.trim();
        if (s.isEmpty()) s = String.valueOf(slotNum);
        int sp = balancedSpace(s);
        // A space at either end gives no split. "Left Shift" has its only space at index 4 and
        // becomes "Left" and "Shift".
        if (sp > 0 && sp < s.length() - 1) {
            return new String[]{s.substring(0, sp).trim(), s.substring(sp + 1).trim()};
        }
        return new String[]{s};
    }

    /**
     * Returns the index of the space nearest the middle, or -1 when there is none. On a tie the
     * earlier space wins, because only a strictly smaller distance replaces it.
     */
    private static int balancedSpace(String s) {
        int mid = s.length() / 2;
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                int d = Math.abs(i - mid);
                if (d < bestDist) { bestDist = d; best = i; }
            }
        }
        return best;
    }

    private static void centeredText(class_332 ctx, class_327 tr, String s, int bx, int w, int y, int color) {
        // Text wider than the box gets a negative offset and spills evenly past both edges.
        int tx = bx + (w - tr.method_1727(s)) / 2;
        ctx.method_51433(tr, s, tx, y, color, true);
    }

    private static void border(class_332 ctx, int x, int y, int w, int h, int c) {
        ctx.method_25294(x, y, x + w, y + 1, c);
        ctx.method_25294(x, y + h - 1, x + w, y + h, c);
        ctx.method_25294(x, y, x + 1, y + h, c);
        ctx.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    private static float frameDelta() {
        long now = System.nanoTime();
        // Seconds since the previous call, or 0 on the first call.
        float dt = (lastNanos == 0L) ? 0f : (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // Capped at 0.1 s so a stall does not jump the animations. At the cap, approach gets t = 1
        // and snaps straight to its target.
        return Math.min(dt, 0.1f);
    }

    private static float approach(float cur, float target, float dt) {
        // The fraction is clamped to 1 so long frames land on the target instead of overshooting
        // it.
        float t = Math.min(1f, dt * ANIM_RATE);
        return cur + (target - cur) * t;
    }

    private static int lerp(int a, int b, float t) {
        // Blends each ARGB channel separately and rounds; halfway from alpha 0x80 to 0xFF gives
        // 128 + 63.5, which rounds to 192 (0xC0).
        t = Math.max(0f, Math.min(1f, t));
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }
}

package dev.weldera.aurora.gui;

import dev.weldera.aurora.util.SkinFetcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_7532;

/**
 * Stacked corner toasts for social events. Each slip slides and fades in, fades
 * out after a few seconds, and is led by the contact's skin face when known.
 */
public final class SocialToast {

    private SocialToast() {}

    private record Toast(String who, String body, UUID from, long shown) {}

    private static final Deque<Toast> QUEUE = new ArrayDeque<>();
    private static final long LIFE_MS = 5_000;
    private static final long FADE_MS = 400;
    private static final int MAX_ON_SCREEN = 3;

    /** Queue a slip with a sound — {@code from} leads it with their skin when known. */
    public static void push(String who, String body, UUID from) {
        // A disabled channel skips both the queue and the sound.
        if (!enabled) return;
        synchronized (QUEUE) {
            while (QUEUE.size() >= MAX_ON_SCREEN) QUEUE.pollFirst();
            QUEUE.addLast(new Toast(who, body, from, System.currentTimeMillis()));
        }
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.method_1483() != null) {
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, 1.7f, 0.35f));
        }
    }

    /** A system slip with no skin — queued without sound, regardless of the toggle. */
    public static void system(String title, String body) {
        synchronized (QUEUE) {
            while (QUEUE.size() >= MAX_ON_SCREEN) QUEUE.pollFirst();
            QUEUE.addLast(new Toast(title, body, null, System.currentTimeMillis()));
        }
    }

    /** Drop every slip. */
    public static void clear() {
        synchronized (QUEUE) { QUEUE.clear(); }
    }

    /** Settings toggle — off drops new slips from {@link #push}. */
    private static boolean enabled = true;

    /** Whether the slip channel is on. */
    public static boolean enabled() { return enabled; }

    public static void setEnabled(boolean on) { enabled = on; }

    /** Paint the stack in the top-right corner. */
    public static void render(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        // The unlocked emptiness check is only a fast exit, so it is rechecked under the lock
        // after expiry.
        if (mc == null || QUEUE.isEmpty()) return;
        long now = System.currentTimeMillis();
        synchronized (QUEUE) {
            QUEUE.removeIf(t -> now - t.shown() > LIFE_MS);
            if (QUEUE.isEmpty()) return;
            int sw = ctx.method_51421();
            int w = 158, h = 32;
            // Slide down under the update prompt when it holds the corner.
            int y = Math.max(8, UpdatePrompt.reservedTop());
            for (Toast t : QUEUE) {
                long age = now - t.shown();
                // in rises over the first 400 ms and out falls over the last 400 ms. Example: age
                // 200 gives in 0.5, and age 4800 gives out 0.5.
                float in = Math.min(1f, age / (float) FADE_MS);
                float out = Math.min(1f, (LIFE_MS - age) / (float) FADE_MS);
                float a = Math.max(0, Math.min(in, out));
                // A hidden slip still takes its slot, so the others don't jump.
                if (a <= 0.01f) { y += h + 4; continue; }

                // The slip starts 20px right and reaches rest when in is 1. Example: in 0.5 sits
                // 10px right.
                int x = sw - w - 8 + Math.round((1f - in) * 20f);  // slides in from the right
                // Peak alpha is 235, not 255.
                int alpha = Math.round(235 * a);
                Round.framed(ctx, x, y, w, h, 12, Theme.alpha(0x9E10131F, alpha), Theme.alpha(0x24FFFFFF, alpha));
                // Contact's skin face when known, a tinted square otherwise.
                int face = 16, fx = x + 8, fy = y + (h - face) / 2;
                if (t.from() != null) {
                    class_7532.method_52722(ctx, SkinFetcher.skinFor(t.from()), fx, fy, face);
                } else {
                    Round.rect(ctx, fx, fy, face, face, 4, Theme.alpha(0xFFB794F6, alpha / 3));
                }
                int tx = fx + face + 8;
                // Text room: 158 - (8 + 16 + 8) - 8 = 118px.
                int room = w - (tx - x) - 8;
                ctx.method_51433(mc.field_1772, trim(mc, t.who(), room), tx, y + 7, Theme.alpha(0xFFEDEFF7, alpha), false);
                ctx.method_51433(mc.field_1772, trim(mc, t.body(), room), tx, y + 18, Theme.alpha(0xFF9AA0B4, alpha), false);
                y += h + 4;
            }
        }
    }

    /**
     * Characters are kept while the prefix plus an ellipsis fits. If even the ellipsis alone
     * overflows, only the ellipsis is returned.
     */
    private static String trim(class_310 mc, String s, int max) {
        if (mc.field_1772.method_1727(s) <= max) return s;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (mc.field_1772.method_1727(sb.toString() + c + "…") > max) break;
            sb.append(c);
        }
        return sb + "…";
    }
}

/*
 * Shows short "name ON/OFF" pills centred above the bottom of the screen. push records a name, its
 * state and the time; render drops entries older than 1.5 s, fades each one in and out over 200
 * ms, and stacks them upward with the newest lowest. Every access to the queue synchronizes on the
 * queue itself, so push, clear and render can run on different threads.
 */
package dev.weldera.aurora.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_310;
import net.minecraft.class_332;

/** small "name ON/OFF" toasts above the hotbar: queue, render, expire */
public final class ToggleDisplay {
    private ToggleDisplay() {}

    /**
     * shown is the wall-clock time of the push; age and fading are measured from it.
     */
    private record Entry(String name, boolean on, long shown) {}

    private static final Deque<Entry> QUEUE = new ArrayDeque<>();

    private static final long LIFE_MS = 1500L, FADE_MS = 200L;
    private static final int MAX_ON_SCREEN = 4;

    public static void push(String name, boolean on) {
        synchronized (QUEUE) {
            // Any earlier toast with the same name is removed first. Toggling twice quickly
            // therefore leaves one toast with the latest state and a fresh timer, placed at the
            // newest end.
            QUEUE.removeIf(e -> e.name().equals(name));
            QUEUE.addLast(new Entry(name, on, System.currentTimeMillis()));
            while (QUEUE.size() > MAX_ON_SCREEN) QUEUE.removeFirst();
        }
    }

    public static void clear() {
        synchronized (QUEUE) { QUEUE.clear(); }
    }

    public static void render(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        // The unlocked isEmpty check is only a quick exit. The queue is checked again inside the
        // lock after expired entries are removed.
        if (mc == null || QUEUE.isEmpty()) return;
        long now = System.currentTimeMillis();
        synchronized (QUEUE) {
            QUEUE.removeIf(e -> now - e.shown() > LIFE_MS);
            if (QUEUE.isEmpty()) return;

            int sw = ctx.method_51421(), sh = ctx.method_51443();
            int y = sh - 78;

            Entry[] entries = QUEUE.toArray(new Entry[0]);
            for (int i = entries.length - 1; i >= 0; i--) { // newest closest to the hotbar
                Entry e = entries[i];
                long age = now - e.shown();
                // in ramps from 0 to 1 over the first 200 ms, out falls from 1 to 0 over the last
                // 200 ms, and the smaller one wins. At age 1400, in = 1 and out = 100/200 = 0.5,
                // so a = 0.5.
                float in = Math.min(1f, age / (float) FADE_MS);
                float out = Math.min(1f, (LIFE_MS - age) / (float) FADE_MS);
                float a = Math.max(0f, Math.min(in, out));
                // A faded-out toast still takes 16 px, so the toasts above it do not jump.
                if (a <= 0.01f) { y -= 16; continue; }

                String state = e.on() ? "ON" : "OFF";
                int nameW = mc.field_1772.method_1727(e.name());
                int stateW = mc.field_1772.method_1727(state);
                int gap = 6, padX = 7, h = 13;
                int w = padX + nameW + gap + stateW + padX;
                // The pill is centred horizontally. Its width is 7 + name width + 6 + state width
                // + 7.
                int x = (sw - w) / 2;

                int alpha = Math.round(230 * a);
                Round.rect(ctx, x, y, w, h, 4, Theme.alpha(0x000B0D16, Math.round(190 * a)));
                ctx.method_51433(mc.field_1772, e.name(), x + padX, y + 3, Theme.alpha(Theme.TEXT, alpha), false);
                ctx.method_51433(mc.field_1772, state, x + padX + nameW + gap, y + 3,
                        Theme.alpha(e.on() ? Theme.ACCENT : Theme.TEXT_MUTE, alpha), false);
                // The next older toast sits 16 px higher (13 px height plus a 3 px gap), the same
                // step used for a skipped toast.
                y -= h + 3;
            }
        }
    }
}

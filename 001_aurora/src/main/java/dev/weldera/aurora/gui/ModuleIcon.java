/*
 * Renders a small vector icon for a module into a square cell of a class_332 draw context. draw
 * builds one Pen centred on the cell, with a scale of 0.30 of the cell size, then picks a glyph by
 * exact module name, or by Category through category when no name matches. Each glyph is a
 * sequence of Pen calls in unit coordinates, and the Pen turns them into pixels and forwards each
 * primitive to Round. Outlines made by rect and ring paint the whole shape and then paint its
 * inside in the backing colour, so a later call in a glyph paints over earlier ones and call order
 * matters.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.module.Category;

import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * Draws a unique icon for each module, drawn with the shape helpers in
 * {@link Round}. {@link #draw} is the single entry: it fits the icon inside a
 * cell and shades it in the given colour. A handful of modules carry bespoke
 * glyphs keyed by name; the rest fall back to a glyph drawn for their
 * {@link Category}, so every module always gets an icon.
 *
 * The icon is drawn inside a pen that knows how to put each primitive where it
 * belongs in the cell (a unit coordinate space you never have to convert by
 * hand) and picks the stroke weight itself. So adding or restyling an icon is
 * a handful of line calls, not a pile of pixel arithmetic.
 */
public final class ModuleIcon {

    /**
     * Private so the class is never instantiated; every entry point is static.
     */
    private ModuleIcon() {
    }

    /** Draws pen primitives through the {@link Round} shape helpers. */
    private record Pen(class_332 ctx, float cx, float cy, float s, int fg, int bg) {

        /** Stroke weight in pen units. */
        static final float W = 0.155f;

        /**
         * Maps a unit x to pixels around the cell centre; with size 20 the scale is 6, so unit 1
         * lands 6 pixels right of centre.
         */
        private float px(float v) {
            return cx + v * s;
        }

        /**
         * Same mapping as px for y; screen y grows downward, so negative unit y is above the
         * centre.
         */
        private float py(float v) {
            return cy + v * s;
        }

        /** The stroke weight in pixels, kept even and at least 2. */
        private int thick() {
            // Clearing the low bit rounds an odd width down to even, and the floor of 2 covers
            // small cells: scale 6 gives round(0.93) = 1, then 0, then 2; scale 30 gives
            // round(4.65) = 5, then 4.
            return Math.max(2, Math.round(W * s) & ~1);
        }

        /**
         * Both ends go through px/py, so a caller passes unit coordinates and the pixel thickness
         * comes from thick().
         */
        void line(float x1, float y1, float x2, float y2, int col) {
            Round.stroke(ctx, px(x1), py(y1), px(x2), py(y2), thick(), col);
        }

        /** A filled rectangle of the given colour, between two unit corners. */
        void solid(float x1, float y1, float x2, float y2, int col) {
            // Each edge is rounded on its own and width and height are taken from the rounded
            // edges, so rectangles that share a unit edge meet on the same pixel.
            int x = Math.round(px(x1));
            int y = Math.round(py(y1));
            int w = Math.round(px(x2)) - x;
            int h = Math.round(py(y2)) - y;
            // A zero or inverted rectangle draws nothing; rect relies on this when its inset inner
            // box collapses.
            if (w <= 0 || h <= 0) {
                return;
            }
            // The corner radius is a third of the shorter side in whole pixels, so a 9 by 6 box
            // gets radius 2.
            Round.rect(ctx, x, y, w, h, Math.min(w, h) / 3, col);
        }

        /**
         * Outline made by painting a filled box in col and then a box inset by one stroke in bg
         * over it; the inset is thick() divided by the scale so it is measured in unit coordinates
         * like the corners.
         */
        void rect(float x1, float y1, float x2, float y2, int col) {
            solid(x1, y1, x2, y2, col);
            float t = thick() / s;
            solid(x1 + t, y1 + t, x2 - t, y2 - t, bg);
        }

        void dot(float x, float y, float r, int col) {
            // Converts the unit radius to a pixel diameter, round(r * 2 * s); at scale 6 a radius
            // of 0.13 gives round(1.56) = 2.
            Round.circle(ctx, Math.round(px(x)), Math.round(py(y)), Math.round(r * 2 * s), col);
        }

        /**
         * Same fill-then-clear scheme as rect: a col disc, then a bg disc smaller by one stroke,
         * leaving a ring one stroke wide.
         */
        void ring(float x, float y, float r, int col) {
            dot(x, y, r, col);
            dot(x, y, r - thick() / s, bg);
        }

        /** Arc over [from, to] in turns; 0 is to the right, 0.25 straight down. */
        void arc(float x, float y, float r, float from, float to, int col) {
            // Approximates the arc with 8 straight strokes through 9 sampled points; each point
            // after the first is joined to the one before it.
            int seg = 8;
            float prevX = 0;
            float prevY = 0;
            for (int i = 0; i <= seg; i++) {
                // Turns are scaled by 2π into radians; since y points down, 0.25 turns is straight
                // down and -0.25 is straight up.
                double angle = (from + (to - from) * i / seg) * Math.PI * 2;
                float ax = x + (float) Math.cos(angle) * r;
                float ay = y + (float) Math.sin(angle) * r;
                if (i > 0) {
                    line(prevX, prevY, ax, ay, col);
                }
                prevX = ax;
                prevY = ay;
            }
        }

        /**
         * Treats pts as x,y pairs and joins consecutive points, so n points give n - 1 strokes;
         * fewer than four values draw nothing and an odd trailing value is ignored.
         */
        void path(int col, float... pts) {
            for (int i = 0; i + 3 < pts.length; i += 2) {
                line(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], col);
            }
        }

        /** A diagonal slash, used to say "hidden" or "off". */
        void slash(int col) {
            // Works on the draw context's matrix stack; the push here must be matched by the pop
            // below or the rotation would leak into everything drawn afterwards.
            Matrix3x2fStack ms = ctx.method_51448();
            ms.pushMatrix();
            ms.translate(px(0), py(0));
            // The rotation is an eighth of a turn, so the bar drawn along the rotated x axis lies
            // on a diagonal through the cell centre.
            ms.rotate(-0.7853982f);
            int t = thick();
            // Length is 2.6 units, longer than the ±1 unit area the glyphs use, so the slash
            // reaches past the whole glyph.
            int len = Math.round(2.6f * s);
            // A bg band three strokes thick is laid first so the slash is cut out of the glyph
            // beneath it, then a col bar one stroke thick is drawn along its middle.
            Round.rect(ctx, -len / 2, -t * 3 / 2, len, t * 3, t, bg);
            Round.rect(ctx, -len / 2, -t / 2, len, t, t / 2, col);
            ms.popMatrix();
        }
    }

    /** A faint shade of the icon colour, for secondary detail. */
    private static int soft(int col) {
        // Hands 110 to Theme.alpha, the lowest of the values this class uses, for the faintest
        // detail lines.
        return Theme.alpha(col, 110);
    }

    /** A mid shade of the icon colour. */
    private static int mid(int col) {
        // Hands 175 to Theme.alpha, between soft and the unmodified colour.
        return Theme.alpha(col, 175);
    }

    /** Draws {@code module}'s icon in the square at {@code x},{@code y} with {@code size}. */
    public static void draw(class_332 ctx, dev.weldera.aurora.module.Module module, int x, int y, int size, int color,
            int backing) {
        // The icon is drawn in unit coordinates, scaled to the tile and centred.
        Pen pen = new Pen(ctx, x + size / 2f, y + size / 2f, size * 0.30f, color, backing);
        // The switch is an exact, case-sensitive match on the module name; a module whose name
        // matches none of the cases falls to the category glyph at the end.
        int col = color;
        switch (module.getName()) {
            case "Crosshair" -> {
                pen.ring(0, 0, 0.85f, col);
                pen.line(0, -1.1f, 0, -0.45f, col);
                pen.line(0, 0.45f, 0, 1.1f, col);
                pen.line(-1.1f, 0, -0.45f, 0, col);
                pen.line(0.45f, 0, 1.1f, 0, col);
                pen.dot(0, 0, 0.13f, col);
            }
            case "Crosshair Addons" -> {
                pen.ring(0, 0, 0.34f, col);
                pen.dot(0, 0, 0.10f, col);
                pen.rect(-0.98f, -0.98f, -0.42f, -0.42f, mid(col));
                pen.rect(0.42f, -0.98f, 0.98f, -0.42f, mid(col));
                pen.rect(-0.98f, 0.42f, -0.42f, 0.98f, mid(col));
                pen.rect(0.42f, 0.42f, 0.98f, 0.98f, mid(col));
            }
            case "Armor HUD" -> chest(pen, col);
            case "Shield Tweaks" -> {
                shield(pen, col);
                // The four points make a three-stroke zigzag running from the top of the shield
                // down to its middle.
                pen.path(col, 0.1f, -0.45f, -0.15f, 0.05f, 0.15f, 0.05f, -0.1f, 0.55f); // bolt
            }
            case "Totem Counter" -> {
                // The totem is shrunk to 0.66 and shifted left by 0.35, so its arms span about
                // -0.91 to 0.21 and leave the right side clear for the three count lines at x 0.5
                // to 0.95.
                totem(pen, -0.35f, 0.66f, mid(col));
                pen.line(0.5f, -0.5f, 0.95f, -0.5f, col);
                pen.line(0.5f, 0f, 0.95f, 0f, col);
                pen.line(0.5f, 0.5f, 0.95f, 0.5f, col);
            }
            case "Totem Tweaks" -> totem(pen, 0, 1, col);
            case "Crossbow Tweaks" -> {
                pen.arc(-0.15f, 0, 0.85f, -0.22f, 0.22f, col);
                pen.line(-0.15f, -0.72f, -0.15f, 0.72f, mid(col));
                pen.line(-0.5f, 0, 0.9f, 0, col);
                pen.path(col, 0.55f, -0.28f, 0.9f, 0, 0.55f, 0.28f);
            }
            case "Hitboxes" -> {
                // sx and sy each take -1 and 1, giving four corner brackets; each bracket runs
                // from the corner at ±0.85 inward to 0.30 along both edges.
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        pen.line(sx * 0.85f, sy * 0.85f, sx * 0.30f, sy * 0.85f, col);
                        pen.line(sx * 0.85f, sy * 0.85f, sx * 0.85f, sy * 0.30f, col);
                    }
                }
            }
            case "Damage Tint" -> {
                pen.arc(0, 0.25f, 0.62f, 0.02f, 0.48f, col);
                pen.line(-0.6f, 0.15f, 0, -0.95f, col);
                pen.line(0.6f, 0.15f, 0, -0.95f, col);
            }
            case "Auto Text" -> {
                bubble(pen, col);
                pen.line(-0.5f, -0.35f, 0.5f, -0.35f, mid(col));
                pen.line(-0.5f, 0.02f, 0.15f, 0.02f, mid(col));
            }
            case "FPS" -> {
                pen.line(-0.75f, 0.9f, -0.75f, 0.2f, soft(col));
                pen.line(0, 0.9f, 0, -0.3f, mid(col));
                pen.line(0.75f, 0.9f, 0.75f, -0.85f, col);
                pen.line(-0.95f, 0.95f, 0.95f, 0.95f, mid(col));
            }
            case "CPS" -> {
                pen.ring(0, 0, 0.8f, col);
                pen.line(0, -0.8f, 0, -0.05f, mid(col));
                pen.line(-0.8f, -0.05f, 0.8f, -0.05f, mid(col));
            }
            case "Sprint" -> {
                pen.line(-0.75f, -0.7f, -0.05f, 0, col);
                pen.line(-0.05f, 0, -0.75f, 0.7f, col);
                pen.line(0.05f, -0.7f, 0.75f, 0, mid(col));
                pen.line(0.75f, 0, 0.05f, 0.7f, mid(col));
            }
            case "Ping" -> {
                pen.dot(0, 0.75f, 0.16f, col);
                // Both arcs span -0.42 to -0.08 turns, a fan centred on straight up above the dot,
                // with the outer one in the fainter shade.
                pen.arc(0, 0.75f, 0.55f, -0.42f, -0.08f, mid(col));
                pen.arc(0, 0.75f, 1.0f, -0.42f, -0.08f, soft(col));
            }
            case "Coordinates" -> {
                pen.ring(0, -0.30f, 0.5f, col);
                pen.line(-0.42f, 0.05f, 0, 0.95f, col);
                pen.line(0.42f, 0.05f, 0, 0.95f, col);
            }
            case "Potion HUD" -> {
                pen.line(-0.30f, -0.9f, 0.30f, -0.9f, col);
                pen.line(-0.18f, -0.9f, -0.5f, 0.35f, col);
                pen.line(0.18f, -0.9f, 0.5f, 0.35f, col);
                pen.arc(0, 0.30f, 0.62f, 0.02f, 0.48f, col);
                pen.line(-0.42f, 0.15f, 0.42f, 0.15f, mid(col));
            }
            case "Keystrokes" -> {
                pen.rect(-0.25f, -0.9f, 0.25f, -0.15f, col);
                pen.rect(-0.95f, 0.15f, -0.45f, 0.9f, mid(col));
                pen.rect(-0.25f, 0.15f, 0.25f, 0.9f, mid(col));
                pen.rect(0.45f, 0.15f, 0.95f, 0.9f, mid(col));
            }
            case "Scoreboard" -> {
                pen.line(-0.9f, -0.65f, 0.9f, -0.65f, col);
                pen.line(-0.9f, -0.15f, 0.4f, -0.15f, mid(col));
                pen.line(-0.9f, 0.35f, 0.65f, 0.35f, mid(col));
                pen.line(-0.9f, 0.85f, 0.15f, 0.85f, soft(col));
            }
            case "Watermark" -> curtain(pen, col);
            case "Chat" -> {
                bubble(pen, col);
                pen.dot(-0.38f, -0.2f, 0.12f, col);
                pen.dot(0, -0.2f, 0.12f, col);
                pen.dot(0.38f, -0.2f, 0.12f, col);
            }
            case "Hide Action Bar" -> {
                pen.rect(-0.95f, -0.32f, 0.95f, 0.32f, mid(col));
                pen.slash(col);
            }
            case "Hotbar" -> {
                pen.rect(-0.95f, -0.42f, -0.35f, 0.42f, soft(col));
                pen.rect(-0.30f, -0.60f, 0.30f, 0.60f, col); // selected slot, taller
                pen.rect(0.35f, -0.42f, 0.95f, 0.42f, soft(col));
            }
            case "Inventory Scale" -> {
                pen.rect(-0.95f, -0.95f, 0.95f, 0.95f, soft(col));
                pen.rect(-0.45f, -0.45f, 0.45f, 0.45f, col);
                pen.line(0.5f, 0.5f, 0.88f, 0.88f, col);
                arrow(pen, 0.88f, 0.88f, 0.7f, 0.7f, col);
            }
            case "Saturation Overlay" -> {
                pen.arc(-0.32f, 0.30f, 0.50f, 0.02f, 0.48f, col);
                pen.line(-0.80f, 0.22f, -0.32f, -0.60f, col);
                pen.line(0.16f, 0.22f, -0.32f, -0.60f, col);
                pen.ring(0.50f, -0.15f, 0.42f, mid(col)); // desaturating drop
            }
            case "Fullbright" -> sun(pen, col);
            case "Old Lighting" -> {
                pen.arc(0, 0.35f, 0.5f, 0.5f, 1.0f, col); // sun-low horizon dome
                pen.line(-0.95f, 0.35f, 0.95f, 0.35f, col);
                // With i from 0 to 2 the angles are π plus π/4, π/2 and 3π/4, so the rays point
                // upper-left, straight up and upper-right from the horizon centre at y 0.35.
                for (int i = 0; i < 3; i++) { // low flat rays
                    double angle = Math.PI + (i + 1) * Math.PI / 4;
                    pen.line(0 + (float) Math.cos(angle) * 0.68f, 0.35f + (float) Math.sin(angle) * 0.68f,
                            0 + (float) Math.cos(angle) * 0.95f, 0.35f + (float) Math.sin(angle) * 0.95f, mid(col));
                }
            }
            case "Motion Blur" -> {
                pen.ring(0.42f, 0, 0.50f, col);
                pen.line(-0.95f, -0.4f, -0.2f, -0.4f, mid(col));
                pen.line(-0.75f, 0.4f, -0.2f, 0.4f, soft(col));
            }
            case "Translucent Cobweb" -> {
                // Each spoke runs through the centre from one side to the other at 0, 45, 90 and
                // 135 degrees, giving eight spoke ends from four lines.
                for (int i = 0; i < 4; i++) { // web spokes
                    double angle = i * Math.PI / 4;
                    pen.line((float) -Math.cos(angle) * 0.95f, (float) -Math.sin(angle) * 0.95f,
                            (float) Math.cos(angle) * 0.95f, (float) Math.sin(angle) * 0.95f, soft(col));
                }
                pen.ring(0, 0, 0.92f, mid(col));
                pen.ring(0, 0, 0.50f, col);
            }
            case "Time Changer" -> {
                pen.ring(0, 0, 0.92f, col);
                pen.line(0, 0, 0, -0.5f, col);  // hour hand
                pen.line(0, 0, 0.42f, 0.2f, col);  // minute hand
            }
            case "Weather Changer" -> {
                pen.arc(-0.20f, -0.20f, 0.48f, 0.5f, 1.0f, col); // cloud, left lobe
                pen.arc(0.35f, -0.05f, 0.35f, 0.5f, 1.05f, col);  // cloud, right lobe
                pen.line(-0.68f, -0.20f, 0.70f, -0.05f, col);
                pen.line(-0.45f, 0.35f, -0.62f, 0.9f, mid(col)); // rain
                pen.line(0.20f, 0.35f, 0.03f, 0.9f, mid(col));
            }
            case "Clean View" -> eye(pen, col);
            case "Zoom" -> {
                pen.ring(-0.2f, -0.2f, 0.6f, col);
                pen.line(0.28f, 0.28f, 0.88f, 0.88f, col);
            }
            case "Screenshot" -> {
                pen.line(-0.45f, -0.68f, -0.05f, -0.68f, col); // viewfinder bump
                pen.rect(-0.95f, -0.55f, 0.95f, 0.80f, col);
                pen.ring(0, 0.12f, 0.40f, col);
            }
            case "Optimizers" -> {
                pen.arc(0, 0.3f, 0.9f, 0.5f, 1.0f, col);   // gauge
                pen.line(0, 0.3f, 0.45f, -0.35f, col);     // needle
                pen.dot(0, 0.3f, 0.14f, col);
            }
            case "Block Overlay" -> {
                // Seven points trace the closed outline of a hexagon, the last point repeating the
                // first; the three mid lines then meet at (0, -0.05).
                pen.path(col, 0, -0.95f, 0.82f, -0.5f, 0.82f, 0.45f, 0, 0.95f, -0.82f, 0.45f, -0.82f, -0.5f, 0, -0.95f);
                pen.line(0, -0.05f, -0.82f, -0.5f, mid(col));
                pen.line(0, -0.05f, 0.82f, -0.5f, mid(col));
                pen.line(0, -0.05f, 0, 0.95f, mid(col));
            }
            case "Ambience" -> {
                pen.arc(0, 0, 0.85f, 0.04f, 0.96f, col);
                pen.ring(0.42f, 0.12f, 0.17f, col);
                pen.dot(-0.45f, -0.28f, 0.13f, mid(col));
                pen.dot(0.02f, -0.5f, 0.13f, mid(col));
                pen.dot(-0.5f, 0.25f, 0.13f, mid(col));
            }
            case "Hand Tweaks" -> {
                pen.dot(-0.62f, 0.62f, 0.15f, col);
                pen.line(-0.50f, 0.50f, 0.50f, -0.50f, col);
                pen.arc(-0.62f, 0.62f, 1.15f, -0.24f, -0.02f, mid(col));
                pen.arc(-0.62f, 0.62f, 0.75f, -0.24f, -0.02f, soft(col));
            }
            case "Renders" -> {
                pen.line(-0.90f, 0.90f, 0, 0, col);
                pen.line(0.45f, -0.85f, 0.45f, 0, col);
                pen.line(0, -0.42f, 0.9f, -0.42f, col);
                pen.dot(-0.10f, -0.80f, 0.11f, mid(col));
                pen.dot(0.85f, 0.25f, 0.11f, mid(col));
            }
            case "Nameplates" -> {
                pen.rect(-0.95f, -0.80f, 0.95f, 0.25f, col);
                pen.path(col, -0.25f, 0.25f, 0, 0.75f, 0.25f, 0.25f);
                pen.line(-0.6f, -0.28f, 0.6f, -0.28f, mid(col));
            }
            case "TierTagger" -> {
                pen.path(col, -0.75f, -0.70f, -0.05f, 0, -0.75f, 0.70f);
                pen.path(mid(col), 0.15f, -0.70f, 0.85f, 0, 0.15f, 0.70f);
            }
            case "GUI Tweaks" -> {
                pen.rect(-0.48f, -0.48f, 0.48f, 0.48f, col);
                // Teeth sit at 45, 135, 225 and 315 degrees, on the square's diagonals; the
                // square's corner lies 0.48 × √2 ≈ 0.68 from centre, so the teeth starting at 0.70
                // begin just outside it.
                for (int i = 0; i < 4; i++) { // rotated gear teeth
                    double angle = Math.PI / 4 + i * Math.PI / 2;
                    pen.line((float) Math.cos(angle) * 0.70f, (float) Math.sin(angle) * 0.70f,
                            (float) Math.cos(angle) * 1.00f, (float) Math.sin(angle) * 1.00f, mid(col));
                }
            }
            case "Transparent Players" -> {
                pen.ring(0, -0.50f, 0.40f, mid(col));
                pen.line(-0.75f, 0.20f, -0.30f, 0.20f, col);
                pen.line(0.30f, 0.20f, 0.75f, 0.20f, col);
                pen.line(-0.75f, 0.20f, -0.75f, 0.90f, col);
                pen.line(0.75f, 0.20f, 0.75f, 0.90f, col);
                pen.line(-0.30f, 0.90f, 0.30f, 0.90f, soft(col));
            }
            case "Hide Armor" -> {
                chest(pen, mid(col));
                pen.slash(col);
            }
            case "Hide Inventory Model" -> {
                person(pen, mid(col));
                pen.slash(col);
            }
            case "Anti Alt" -> {
                person(pen, mid(col));
                pen.arc(0.60f, -0.5f, 0.34f, -0.6f, 0.05f, col);
                pen.line(0.60f, -0.16f, 0.60f, 0.15f, col);
                pen.dot(0.60f, 0.5f, 0.14f, col);
            }
            case "Music Player" -> {
                pen.line(0.3f, 0.6f, 0.3f, -0.9f, col);
                pen.path(col, 0.3f, -0.9f, 0.9f, -0.7f, 0.9f, -0.3f, 0.3f, -0.5f);
                pen.dot(0, 0.62f, 0.34f, col);
            }
            case "Discord RPC" -> { // a speech bubble with a tail
                pen.rect(-0.95f, -0.75f, 0.95f, 0.35f, col);
                pen.path(col, 0.15f, 0.35f, 0.60f, 0.90f, 0.62f, 0.35f);
                pen.dot(-0.35f, -0.20f, 0.14f, col);
                pen.dot(0.35f, -0.20f, 0.14f, col);
            }
            case "Emotes" -> {
                pen.dot(-0.25f, -0.55f, 0.20f, col); // head
                pen.path(col, -0.25f, -0.10f, -0.25f, 0.55f);
                pen.path(col, -0.25f, 0.55f, -0.60f, 0.95f);
                pen.path(col, -0.25f, 0.55f, 0.10f, 0.95f);
                pen.path(col, -0.25f, 0.05f, -0.65f, 0.45f);
                pen.path(col, -0.25f, 0.05f, 0.35f, -0.35f, 0.55f, -0.85f); // raised arm
                pen.dot(0.58f, -0.90f, 0.11f, col); // hand
            }
            case "Profiles" -> {   // stacked rounded panels
                pen.path(soft(col), -0.24f, -0.95f, 0.95f, -0.95f, 0.95f, 0.24f);
                pen.path(mid(col), -0.58f, -0.60f, 0.60f, -0.60f, 0.60f, 0.58f);
                // The back panels are drawn first and then overpainted in the backing colour where
                // the front panel goes, so only their top and right edges stay visible behind it.
                pen.solid(-0.98f, -0.44f, 0.42f, 0.98f, pen.bg()); // clear the area behind the front panel
                pen.rect(-0.86f, -0.32f, 0.30f, 0.86f, col);
            }

            // A null category fails here, because a Java enum switch on null throws
            // NullPointerException.
            default -> category(pen, module.getCategory(), col);
        }
    }

    /** Fallback glyph drawn for a module whose own icon has not been designed. */
    private static void category(Pen pen, Category cat, int col) {
        // Only COMBAT, HUD, RENDER and PLAYER have their own shapes; every other Category constant
        // shares the three-dot default.
        switch (cat) {
            case COMBAT -> {
                pen.ring(0, 0, 0.85f, col);
                pen.dot(0, 0, 0.15f, col);
            }
            case HUD -> pen.rect(-0.95f, -0.7f, 0.95f, 0.7f, col);
            case RENDER -> eye(pen, col);
            case PLAYER -> person(pen, col);
            default -> { // any other category: a small "..."
                pen.dot(-0.6f, 0, 0.16f, col);
                pen.dot(0, 0, 0.16f, col);
                pen.dot(0.6f, 0, 0.16f, col);
            }
        }
    }

    /** An arrowhead with its tip at (x,y), pointing along (dx,dy). */
    private static void arrow(Pen pen, float x, float y, float dx, float dy, int col) {
        // Normalises the direction so the barb sizes do not depend on the length of (dx, dy); a
        // near-zero vector returns early instead of dividing by zero.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1.0e-4f) {
            return;
        }
        float ux = dx / len;
        float uy = dy / len;
        // (vx, vy) is the direction turned a quarter turn, used to spread the two barbs to either
        // side of the shaft.
        float vx = -uy;
        float vy = ux;
        float back = 0.30f;
        float wide = 0.22f;
        // Each barb runs from the tip 0.30 back and 0.22 sideways; for Inventory Scale, (0.7, 0.7)
        // gives barb ends near (0.512, 0.824) and (0.824, 0.512).
        pen.line(x, y, x - ux * back + vx * wide, y - uy * back + vy * wide, col);
        pen.line(x, y, x - ux * back - vx * wide, y - uy * back - vy * wide, col);
    }

    /** A sun: a ring with a halo of eight rays. */
    private static void sun(Pen pen, int col) {
        pen.ring(0, 0, 0.62f, col);
        // Eight rays at 45-degree steps run from radius 0.80 to 1.05, leaving a gap outside the
        // 0.62 ring.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            pen.line(
                    (float) Math.cos(angle) * 0.80f, (float) Math.sin(angle) * 0.80f,
                    (float) Math.cos(angle) * 1.05f, (float) Math.sin(angle) * 1.05f, col);
        }
    }

    /** A shield, for the Shield Tweaks icon: flat top, tapering to a point. */
    private static void shield(Pen pen, int col) {
        // The top and right edge are one path and the left edge a second; both lower corners at y
        // 0.1 then meet in a point at (0, 0.92).
        pen.path(col, -0.8f, -0.8f, 0.8f, -0.8f, 0.8f, 0.1f);
        pen.path(col, -0.8f, -0.8f, -0.8f, 0.1f);
        pen.line(-0.8f, 0.1f, 0, 0.92f, col);
        pen.line(0.8f, 0.1f, 0, 0.92f, col);
    }

    /** A chest plate. */
    private static void chest(Pen pen, int col) {
        // The shoulder line rises from the outer corners to the neck; the sides then taper from
        // ±0.9 down to ±0.72 at the hem.
        pen.path(col, -0.9f, -0.55f, -0.5f, -0.85f, 0.5f, -0.85f, 0.9f, -0.55f);
        pen.line(-0.9f, -0.55f, -0.72f, 0.85f, col);
        pen.line(0.9f, -0.55f, 0.72f, 0.85f, col);
        pen.line(-0.72f, 0.85f, 0.72f, 0.85f, col);
        pen.line(0, -0.85f, 0, 0.85f, mid(col)); // the plate join
    }

    /** A totem figure with outstretched arms, offset by ox and scaled by k. */
    private static void totem(Pen pen, float ox, float k, int col) {
        // Every coordinate is scaled by k about the origin before ox is added, so ox shifts the
        // figure without being scaled itself.
        pen.ring(ox, -0.62f * k, 0.30f * k, col); // head
        pen.rect(ox - 0.34f * k, -0.24f * k, ox + 0.34f * k, 0.62f * k, col);
        pen.line(ox - 0.30f * k, -0.12f * k, ox - 0.85f * k, -0.60f * k, col);
        pen.line(ox + 0.30f * k, -0.12f * k, ox + 0.85f * k, -0.60f * k, col);
        pen.line(ox - 0.20f * k, 0.62f * k, ox - 0.20f * k, 0.95f * k, col);
        pen.line(ox + 0.20f * k, 0.62f * k, ox + 0.20f * k, 0.95f * k, col);
    }

    /** An eye. */
    private static void eye(Pen pen, int col) {
        // The upper lid comes from a circle centred below the eye and the lower lid from one
        // centred above, each spanning a quarter turn around straight up or straight down, so the
        // two arcs meet at the corners.
        pen.arc(0, 0.42f, 0.95f, 0.62f, 0.88f, col);
        pen.arc(0, -0.42f, 0.95f, 0.12f, 0.38f, col);
        pen.ring(0, 0, 0.32f, col);
    }

    /** A person: head and shoulders. */
    private static void person(Pen pen, int col) {
        pen.ring(0, -0.48f, 0.40f, col);
        // The shoulders are the top of a circle centred at y 0.95 with radius 0.75, so their peak
        // sits at y 0.2, just under the head ring.
        pen.arc(0, 0.95f, 0.75f, 0.55f, 0.95f, col);
    }

    /** A speech bubble with a tail. */
    private static void bubble(Pen pen, int col) {
        pen.rect(-0.95f, -0.8f, 0.95f, 0.4f, col);
        // The tail's ends sit on the body's bottom edge at y 0.4 and it points down to (-0.5,
        // 0.92) on the left side.
        pen.path(col, -0.6f, 0.4f, -0.5f, 0.92f, -0.15f, 0.4f);
    }

    /**
     * A curtain: a drape of vertical folds whose top, length and shade follow
     * sine waves, so it reads as fabric hanging from one edge.
     */
    private static void curtain(Pen pen, int col) {
        int cols = 13;
        // Thirteen columns spaced 1.76 / 12 ≈ 0.147 apart cover x from -0.88 to 0.88 exactly.
        float step = 1.76f / (cols - 1);
        for (int i = 0; i < cols; i++) {
            float x = -0.88f + i * step;
            // The top moves by at most 0.05 while the hem swings between 0.24 and 0.76; at i = 0
            // the top is -0.88 and the hem about 0.50 + 0.26 × sin(0.7) ≈ 0.67.
            float top = -0.88f + 0.05f * (float) Math.sin(i * 0.9f);
            float hem = 0.50f + 0.26f * (float) Math.sin(i * 1.05f + 0.7f);
            // fold ranges from 0.60 to 1.00 and scales the colour's top byte before Theme.alpha
            // gets it; with that byte at 255, fold 1.0 keeps 255 and fold 0.6 gives 153.
            float fold = 0.60f + 0.40f * (float) Math.abs(Math.cos(i * 0.68f));
            pen.line(x, top, x, hem, Theme.alpha(col, Math.round((col >>> 24 & 0xFF) * fold)));
        }
    }
}

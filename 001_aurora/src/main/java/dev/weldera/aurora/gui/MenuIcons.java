package dev.weldera.aurora.gui;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

/** Draws a small custom-painted icon at the center of each visible button after the screen renders.
 *  The tint shifts when the button is hovered or focused. */
public final class MenuIcons {
    public static final int NONE = -1;
    public static final int OPTIONS = 0;
    public static final int LEAVE = 1;
    public static final int MODS = 2;
    public static final int HUD = 3;
    public static final int COSMETICS = 4;

    private MenuIcons() {}

    public static void attach(class_437 screen, List<class_339> widgets, List<Integer> icons) {
        // Each call registers another listener on this screen, so attaching twice to the same
        // screen draws every icon twice.
        ScreenEvents.afterRender(screen).register((target, ctx, mouseX, mouseY, tickDelta) -> {
            // Widgets and icons pair by index; entries beyond the shorter list are ignored. Both
            // lists are read on every frame, so later edits take effect on the next render.
            for (int i = 0; i < widgets.size() && i < icons.size(); i++) {
                class_339 b = widgets.get(i);
                if (!b.field_22764) continue;
                boolean hov = b.method_49606() || b.method_25370();
                // Integer halving rounds down: x 100 and width 151 give a center of 175.
                draw(ctx, icons.get(i), b.method_46426() + b.method_25368() / 2, b.method_46427() + b.method_25364() / 2, hov);
            }
        });
    }

    private static void draw(class_332 ctx, int icon, int cx, int cy, boolean hov) {
        if (icon == NONE) return;
        int color = hov ? 0xFFB794F6 : 0xFF9AA0B4;
        // The ring's hollow and notch are painted in bg, so they only look cut out where the
        // surface underneath matches this color.
        final int bg = 0xFF11131E;
        switch (icon) {
            case OPTIONS: { // settings: three slider tracks with sliding knobs (no outline)
                // 11 / 2 is 5, so the tracks run from cx - 5 to cx + 6.
                int w = 11, x0 = cx - w / 2;
                ctx.method_25294(x0,     cy - 5, x0 + w, cy - 4, color);
                ctx.method_25294(x0,     cy - 1, x0 + w, cy,     color);
                ctx.method_25294(x0,     cy + 3, x0 + w, cy + 4, color);
                Round.rect(ctx, x0 + 6, cy - 7, 3, 5, 1, color); // knob 1 (right)
                Round.rect(ctx, x0 + 1, cy - 3, 3, 5, 1, color); // knob 2 (left)
                Round.rect(ctx, x0 + 7, cy + 1, 3, 5, 1, color); // knob 3 (right)
                break;
            }
            case LEAVE: // exit: ring (disc then hollow) + doorway notch at the top
                // Order matters: each later fill paints over the earlier ones.
                Round.circle(ctx, cx, cy + 1, 12, color);
                Round.circle(ctx, cx, cy + 1, 8, bg);
                ctx.method_25294(cx - 3, cy - 6, cx + 3, cy - 1, bg);                 // cut notch
                ctx.method_25294(cx - 1, cy - 7, cx + 1, cy - 1, color);              // exit tick
                break;
            case MODS: // 4 rounded "module" tiles
                Round.rect(ctx, cx - 5, cy - 5, 4, 4, 1, color);
                Round.rect(ctx, cx + 1, cy - 5, 4, 4, 1, color);
                Round.rect(ctx, cx - 5, cy + 1, 4, 4, 1, color);
                Round.rect(ctx, cx + 1, cy + 1, 4, 4, 1, color);
                break;
            case HUD: { // layout: two corner brackets around a rounded center element
                ctx.method_25294(cx - 7, cy - 6, cx - 2, cy - 5, color);
                ctx.method_25294(cx - 7, cy - 6, cx - 6, cy - 1, color);
                ctx.method_25294(cx + 2, cy + 5, cx + 7, cy + 6, color);
                ctx.method_25294(cx + 6, cy + 1, cx + 7, cy + 6, color);
                Round.rect(ctx, cx - 3, cy - 2, 6, 4, 1, color);
                break;
            }
            case COSMETICS: { // t-shirt: shoulders wider than the rounded body
                ctx.method_25294(cx - 5, cy - 6, cx + 5, cy - 4, color);          // shoulder caps
                Round.rect(ctx, cx - 4, cy - 4, 8, 9, 2, color);                  // rounded body
                ctx.method_25294(cx - 2, cy + 5, cx + 2, cy + 7, color);          // small hem notch
                break;
            }
            default: break;
        }
    }
}

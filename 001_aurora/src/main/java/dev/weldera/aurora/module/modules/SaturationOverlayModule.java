package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.crosshair.IconAnimation;
import dev.weldera.aurora.crosshair.IconStore;
import dev.weldera.aurora.gui.IconEditorScreen;
import dev.weldera.aurora.gui.IconTex;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.UnscaledHud;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_310;
import net.minecraft.class_332;

// Overlays the hunger bar with a drawable saturation icon: one shank per two
// saturation points, and the topmost one gets a frame that matches the exact
// saturation value.
// Hidden on living mounts, since the mount health bar replaces the hunger row.
public final class SaturationOverlayModule extends dev.weldera.aurora.module.Module implements UnscaledHud {

    /**
     * Holds the most recently constructed module. get() returns null until the constructor has
     * run.
     */
    private static SaturationOverlayModule instance;
    public SaturationOverlayModule() {
        super("Saturation Overlay", "Saturation over the hunger bar", Category.HUD, false);
        instance = this;
        addSettings(color, opacity, hideWhenFull, editIcon);
        // Seed the built-in shape so it draws even before you edit it.
        IconStore.register(ICON, 0, 0, 10, Q1, Q2, Q3, FULL);
    }

    public static SaturationOverlayModule get() {
        return instance;
    }

    /** Shared icon key, also used to open the editor for the same shape. */
    public static final String ICON = "Saturation";

    private final ColorSetting color = new ColorSetting("Color", 0xFFF8D45A, false);
    /**
     * Opacity is a percent from 10 to 100 in steps of 5, with 85 as the default.
     */
    private final NumberSetting opacity = new NumberSetting("Opacity", 10, 100, 85, 5);
    private final BooleanSetting hideWhenFull = new BooleanSetting("Hide when full", false);

    private final ActionSetting editIcon = new ActionSetting("Shape", "Draw", () -> {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new IconEditorScreen(mc.field_1755, ICON));
    });

    /**
     * Caps the loop, so saturation above 20 never draws past the ten shanks of the hunger bar.
     */
    private static final int SHANKS = 10;   // 20 food points / 2
    private static final int ICON_PX = 9;
    /**
     * STEP is one less than ICON_PX, so neighbouring shanks share one pixel column.
     */
    private static final int STEP = 8;      // shank spacing

    @Override
    public void onHudRender(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        class_1657 player = mc.field_1724;
        if (player == null || mc.field_1690.field_1842) return;
        if (player.method_68878() || player.method_7325()) return;
        class_1297 mount = player.method_5854();
        if (mount instanceof class_1309) return;

        class_1702 hunger = player.method_7344();
        float saturation = hunger.method_7589();
        // With no saturation there is nothing to draw. This also keeps endShank at 1 or more for
        // the loop.
        if (saturation <= 0) return;
        // 20 is the top of the hunger bar, so this hides the overlay only at full saturation.
        if (hideWhenFull.getValue() && saturation >= 20) return;
        IconAnimation icon = IconStore.get(ICON);
        if (icon == null) return;
        // Off when the hunger part is hidden.
        if (GuiTweaksModule.partHidden(GuiTweaksModule.Key.HUNGER)) return;

        int w = ctx.method_51421();
        int h = ctx.method_51443();
        int right = w / 2 + 91; // the hunger bar ends here (vanilla HUD layout)
        int top = h - 39;
        // Opacity percent to an alpha byte over the chosen color.
        int argb = Math.round(opacity.getValueInt() * 255 / 100f) << 24
                | color.getRGB();

        // A saturation of 5.2 gives ceil(2.6) = 3 shanks.
        int endShank = (int) Math.ceil(saturation / 2f);

        // Tint cached frames from the shared store.
        GuiTweaksModule.pushOverlay(ctx, GuiTweaksModule.Key.HUNGER);
        try {
        for (int i = 0; i < Math.min(endShank, SHANKS); i++) {
            // How full this shank's overlay is: 0 = empty, 1 or more = the whole shank.
            // Lower shanks come out full and the top one partial, which lets the
            // displayed count track the exact saturation value.
            float fill = saturation / 2f - i;
            var pixels = icon.frame(frameFor(fill));
            if (pixels == null) continue;
            // Shanks are laid out right to left. Shank 0 starts ICON_PX left of the bar's end, and
            // each later one sits STEP further left.
            IconTex.drawScaled(ctx, pixels, right - i * STEP - ICON_PX, top, argb, false, 1f);
        }
        } finally {
            // This runs in finally, so every pushOverlay is matched even when a draw throws.
            GuiTweaksModule.popOverlay(ctx);
        }
    }

    /**
     * Maps fill to 0..3. In the loop fill is always above 0, so the lowest frame still shows for
     * small fractions. For example, 0.1 gives 0, 0.4 gives 1, 0.9 gives 2, and 1.6 gives 3.
     */
    private static int frameFor(float fill) {
        if (fill >= 1f) return 3;
        if (fill > 0.5f) return 2;
        if (fill > 0.25f) return 1;
        return 0;
    }

    /** Builds a pixel mask from text rows: '#' is a set pixel, anything else is empty. */
    private static int[][] grid(String... rows) {
        // The width comes from the first row, so no row may be longer than it, and rows must not
        // be empty.
        int[][] out = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                out[y][x] = rows[y].charAt(x) == '#' ? 1 : 0;
        return out;
    }

    // The default frames (quarter, half, three quarters, full). They only seed
    // the shared ICON; onHudRender picks the store's frames with frameFor, so
    // edits made in the Shape editor show up here too.
    private static final int[][] Q1 = grid( // quarter
            ".........",
            ".........",
            ".........",
            ".........",
            "......#..",
            "......#..",
            ".....#.##",
            "......#.#",
            "......##.");

    /**
     * Each frame is 9 rows of 9 characters, which matches ICON_PX.
     */
    private static final int[][] Q2 = grid( // half
            "...#.....",
            "....#....",
            ".....#...",
            "......#..",
            "......#..",
            "......#..",
            "....##.##",
            "......#.#",
            "......##.");

    private static final int[][] Q3 = grid( // three quarters
            "..##.....",
            "....#....",
            ".....#...",
            "......#..",
            "......#..",
            "..#...#..",
            "...###.##",
            "......#.#",
            "......##.");

    private static final int[][] FULL = grid( // full
            "..##.....",
            ".#..#....",
            "#....#...",
            "#.....#..",
            ".#....#..",
            "..#...#..",
            "...###.##",
            "......#.#",
            "......##.");
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.UnscaledHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

/**
 * Renders a loaded crossbow's projectile (a tipped arrow's potion tint, else a plain
 * color) as a flat overlay on top of the item.
 */
public final class CrossbowTweaksModule extends Module implements UnscaledHud {

    private static CrossbowTweaksModule instance;
    private final BooleanSetting inInventory = new BooleanSetting("In inventory", true);
    private final BooleanSetting inHotbar    = new BooleanSetting("In hotbar", true);
    // How solid the tinted square reads over the crossbow; 100 = fully opaque, low = see-through.
    private final NumberSetting opacity =
            new NumberSetting("Opacity", 10, 100, 55, 5);
    // Fill used when the loaded projectile is not a tipped arrow.
    private final ColorSetting plainColor =
            new ColorSetting("Plain arrow color", 0xFFEDEFF7, false);

    public CrossbowTweaksModule() {
        super("Crossbow Tweaks", "Show loaded arrow type", Category.COMBAT, false);
        instance = this;
        addSettings(inInventory, inHotbar, opacity, plainColor);
        // Opacity is listed under the inventory toggle, but overlayFor applies it to the hotbar
        // overlay as well.
        inInventory.children(opacity);
    }

    public static CrossbowTweaksModule get() {
        return instance;
    }

    /** Live enablement read for the draw-site predicates. */
    private static boolean on() {
        CrossbowTweaksModule m = instance;
        // This is false while no instance exists, which lets the callers below use instance
        // without a null check.
        return m != null && m.isEnabled();
    }

    /** Whether the inventory hook should render the overlay this frame. */
    public static boolean showsInInventory() {
        return on() && instance.inInventory.getValue();
    }

    /** Whether the hotbar pass should render the overlay this frame. */
    public static boolean showsInHotbar() {
        return on() && instance.inHotbar.getValue();
    }

    /**
     * The ARGB tint for a loaded crossbow, read live from the projectile it holds
     * (tipped arrow = its potion color, otherwise the plain color), with the alpha taken
     * from the opacity setting. Returns 0 when the stack should show no overlay.
     */
    public static int overlayFor(class_1799 stack) {
        // A return value of 0 means "no overlay". It covers a null stack, any other item, and the
        // module being off.
        if (!on() || stack == null || !stack.method_31574(class_1802.field_8399)) return 0;
        class_9278 charged = (class_9278) stack.method_58694(class_9334.field_49649);
        if (charged == null || charged.method_57442()) return 0;
        List<class_1799> projectiles = charged.method_57437();
        // A crossbow with nothing loaded draws no overlay.
        if (projectiles.isEmpty()) return 0;

        // Only the first projectile decides the colour.
        class_1799 ammo = projectiles.get(0);
        class_1844 potion = (class_1844) ammo.method_58694(class_9334.field_49651);
        int rgb = potion != null
                ? (potion.method_8064() & 0x00FFFFFF)
                : (instance.plainColor.getRGB() & 0x00FFFFFF);
        // For example, opacity 55 gives 55 * 255 / 100 = 140.25, which rounds to 140.
        int alpha = Math.round((float) instance.opacity.getValue() * 255f / 100f);
        // The floor of 1 keeps the result nonzero even for black, so it never collides with the 0
        // sentinel.
        alpha = Math.max(1, Math.min(255, alpha));
        // The RGB is masked to 24 bits above so that a source alpha cannot leak into the top byte.
        return (alpha << 24) | rgb;
    }

    /** Draw a precomputed ARGB tint as a 16x16 square at screen pixel {@code (sx, sy)}. */
    public static void drawOverlay(class_332 ctx, int sx, int sy, int argb) {
        if (argb == 0) return;
        ctx.method_25294(sx, sy, sx + 16, sy + 16, argb);
    }

    @Override
    public void onHudRender(class_332 ctx) {
        if (!showsInHotbar()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        // User toggled the Hotbar off in GUI Tweaks; our overlay must not survive it.
        if (GuiTweaksModule.partHidden(GuiTweaksModule.Key.HOTBAR)) return;
        // Nine slots 20 px apart, starting 88 px left of centre. At width 320 the slots run from x
        // 72 to x 232.
        int startX = ctx.method_51421() / 2 - 88;
        int y = ctx.method_51443() - 19;
        // Popped in finally, so the pushed overlay state is restored even if a draw throws.
        GuiTweaksModule.pushOverlay(ctx, GuiTweaksModule.Key.HOTBAR);
        try {
            for (int i = 0; i < 9; i++) {
                int argb = overlayFor(mc.field_1724.method_31548().method_5438(i));
                if (argb != 0) drawOverlay(ctx, startX + i * 20, y, argb);
            }
        } finally {
            GuiTweaksModule.popOverlay(ctx);
        }
    }
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.crosshair.CrosshairShape;
import dev.weldera.aurora.crosshair.IconAnimation;
import dev.weldera.aurora.crosshair.IconStore;
import dev.weldera.aurora.gui.IconEditorScreen;
import dev.weldera.aurora.gui.IconTex;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

/**
 * Draws a user-authored crosshair. The drawing is owned by this module: "Edit" opens the
 * standard icon editor seeded with the stock shape, and "Player Hover" tints it while the
 * player looks at another player (range via the "Hover Range" slider).
 */
public final class CrosshairModule extends Module {

    /** Store key for the crosshair icon. */
    public static final String CUSTOM_KEY = "Crosshair";

    private static CrosshairModule instance;

    public static CrosshairModule get() {
        return instance;
    }

    // Opens the shared icon editor for our key.
    private final ActionSetting draw =
            new ActionSetting("Drawing", "Edit", CrosshairModule::openEditor);
    private final BooleanSetting hover =
            new BooleanSetting("Player Hover", false);
    // Used only while hovering.
    private final ColorSetting hoverColor =
            new ColorSetting("Hover Color", 0xFFFF5050);
    private final NumberSetting hoverRange =
            new NumberSetting("Hover Range", 3, 64, 6, 1);

    public CrosshairModule() {
        super("Crosshair", "Draw your own crosshair", Category.COMBAT, false);
        instance = this;
        addSettings(draw, hover, hoverColor, hoverRange);
        // Registers the stock shape as a hidden icon under our key.
        IconStore.registerHidden(CUSTOM_KEY, 0, 0, 10,
                new int[][][]{CrosshairShape.shipped()});
        // Hover colour and range are nested under the hover toggle.
        hover.children(hoverColor, hoverRange);
    }

    private static void openEditor() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new IconEditorScreen(mc.field_1755, CUSTOM_KEY));
    }

    /** Draws the crosshair centred on the screen, tinted while hovering a player. */
    public void render(class_332 ctx) {
        IconAnimation anim = IconStore.get(CUSTOM_KEY);
        // With no icon under the key, no crosshair is drawn.
        if (anim == null) return;

        // Short-circuits, so the ray tests run only when hover is on.
        boolean hovering = hover.getValue() && hoveringPlayer(hoverRange.getValue());
        // The hover colour is always passed. The final flag switches it off when not hovering.
        IconTex.drawCentred(ctx, anim.previewFrame(System.currentTimeMillis()),
                ctx.method_51421(), ctx.method_51443(),
                anim.getSize(), anim.getOffsetX(), anim.getOffsetY(),
                hoverColor.getARGB(), !hovering);
    }

    /** True if another non-spectator player sits on the crosshair within {@code range} blocks. */
    private static boolean hoveringPlayer(double range) {
        class_310 mc = class_310.method_1551();
        // Without a world, player or camera entity there is nothing to test.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1560() == null) return false;

        class_1297 cam = mc.method_1560();
        class_243 start = cam.method_5836(1.0f);
        class_243 dir = cam.method_5828(1.0f);
        // The ray ends range blocks along the view. For example, range 6 ends 6 blocks ahead.
        class_243 end = start.method_1019(dir.method_1021(range));

        // Cap the entity ray at any block so we never report a player behind a wall.
        double maxSq = range * range;
        class_239 block = mc.field_1687.method_17742(new class_3959(
                start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, cam));
        // A miss keeps the full range as the limit.
        if (block != null && block.method_17783() != class_239.class_240.field_1333) {
            // This is a squared distance, matching maxSq. A wall 4 blocks away gives 16 against 36
            // for range 6.
            maxSq = block.method_17784().method_1025(start);
        }

        // The camera box is stretched along the ray and grown 1 block, so entities beside the ray
        // stay candidates.
        class_238 search = cam.method_5829().method_18804(dir.method_1021(range)).method_1014(1.0);
        class_3966 hit = class_1675.method_18075(cam, start, end, search,
                e -> e instanceof class_1657 && e != mc.field_1724 && !e.method_7325(), maxSq);
        return hit != null;
    }
}

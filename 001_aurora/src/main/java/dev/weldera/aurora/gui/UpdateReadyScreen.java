/*
 * A class_437 subclass that shows a short update message with two buttons side by side below the
 * centre. "Restart Now" calls method_1592 on field_22787. "Later" calls method_25419, which
 * switches back to the screen given to the constructor. The colours are local constants and are
 * not taken from Theme.
 */
package dev.weldera.aurora.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** post-download prompt: Restart Now / Later */
public class UpdateReadyScreen extends class_437 {
    private static final int ACCENT = 0xFFA05CFF;
    private static final int TEXT = 0xFFEFEAF8;
    private static final int TEXT_DIM = 0xFF9A8FB0;

    private final class_437 parent;

    public UpdateReadyScreen(class_437 parent) {
        super(class_2561.method_43470("Aurora Update"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Buttons are placed from field_22789 and field_22790 when method_25426 runs. Each is 150
        // px wide, spanning cx-155..cx-5 and cx+5..cx+155, which leaves a 10 px gap centred on cx,
        // 24 px below the centre.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Restart Now"), b -> this.field_22787.method_1592())
                .method_46434(cx - 155, cy + 24, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Later"), b -> method_25419())
                .method_46434(cx + 5, cy + 24, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The super call runs first, so the three text lines are drawn over whatever it draws.
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        drawCentered(ctx, "Aurora update ready", cx, cy - 36, ACCENT);
        drawCentered(ctx, "A new version is available", cx, cy - 16, TEXT);
        drawCentered(ctx, "Update for the best experience", cx, cy - 4, TEXT_DIM);
    }

    private void drawCentered(class_332 ctx, String s, int cx, int y, int color) {
        // x moves left by half the string's method_1727 width, so the text is centred on cx.
        ctx.method_51433(this.field_22793, s, cx - this.field_22793.method_1727(s) / 2, y, color, true);
    }

    @Override
    public void method_25419() {
        // The null check avoids calling method_1507 when field_22787 is not set.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}

/*
 * Edits a held pose of the emote the player is playing. The constructor samples the emote at time
 * 0 into a 44-slot pose vector and hands that vector to `Emotes.setEditorPose`. Keys then change
 * only the selected slot: up/down choose a row, left/right nudge it, Backspace unsets it and S
 * writes the whole vector through `EmoteFile.save`. Closing calls `Emotes.clearEditorPose` before
 * returning to the parent screen. `open()` is the entry point and refuses when no known emote is
 * playing.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.EmoteFile;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.util.KeyUtil;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Pose the emote you are playing.
 *
 * <p>The emote's pose is sampled once and held while editing; arrows nudge the selected joint,
 * backspace unsets it, and S saves the pose.
 */
public final class EmotePoseEditorScreen extends class_437 implements GlassScreen {
    /**
     * With 22 joints, the panel is 22·13+54 = 340 tall. The click handler repeats this geometry
     * and must stay in step.
     */
    private static final int W = 186;
    private static final int ROW = 13;

    /** Shown label, pose-vector index. */
    private static final Object[][] JOINTS = {
        { "Hip fold",     18 },
        { "Knee squat",   20 },
        { "Spine arch",   25 },
        { "Sink",         19 },
        { "Body pitch",    3 }, { "Body roll",    5 },
        { "Head pitch",    0 }, { "Head yaw",     1 },
        { "R arm pitch",   6 }, { "R arm yaw",    7 }, { "R arm roll",  8 }, { "R elbow",   21 },
        { "L arm pitch",   9 }, { "L arm yaw",   10 }, { "L arm roll", 11 }, { "L elbow",   22 },
        { "R leg pitch",  12 }, { "R leg roll",  14 },                      { "R shin",    23 },
        { "L leg pitch",  15 }, { "L leg roll",  17 },                      { "L shin",    24 },
    };

    /**
     * Taken from the current screen in `open()`, so it may be null when no screen was open.
     */
    private final class_437 parent;
    private final String id;
    /**
     * NaN marks an unset slot: it is shown as "-", and a nudge starts it from 0.
     */
    private final float[] pose = new float[44];
    private int row;
    private String note = "";

    public EmotePoseEditorScreen(class_437 parent, String id) {
        super(class_2561.method_43470("Pose"));
        this.parent = parent;
        this.id = id;
        // Start from the emote's first frame and hold it while editing.
        Emotes.pose(id, 0f, pose);
        Emotes.setEditorPose(id, pose);
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.mark(ctx);
        HudScale.push(ctx);
        int mx = (int) HudScale.toVirtual(gmx), my = (int) HudScale.toVirtual(gmy);
        int h = JOINTS.length * ROW + 54;
        int x = 8, y = (HudScale.height() - h) / 2;
        Glass.panel(ctx, x, y, W, h, 10, 0x9E10131F, 0x24FFFFFF);

        ctx.method_51433(field_22793, "Posing: " + id, x + 10, y + 10, 0xFFB794F6, false);
        ctx.method_51433(field_22793, "arrows nudge, shift x5, S saves", x + 10, y + 22, 0xFF8A90A6, false);

        int ry = y + 36;
        for (int i = 0; i < JOINTS.length; i++) {
            int slot = (int) JOINTS[i][1];
            boolean sel = i == row;
            boolean hov = mx >= x + 6 && mx <= x + W - 6 && my >= ry && my <= ry + ROW;
            if (sel || hov) Round.rect(ctx, x + 6, ry, W - 12, ROW, 3,
                    Theme.alpha(sel ? 0xFFB794F6 : 0xFFEDEFF7, sel ? 70 : 30));
            float v = pose[slot];
            ctx.method_51433(field_22793, (String) JOINTS[i][0], x + 10, ry + 3,
                    sel ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
            // `String.format` uses the default locale, so the decimal separator can differ between
            // players.
            String shown = Float.isNaN(v) ? "-" : String.format("%.2f", v);
            ctx.method_51433(field_22793, shown, x + W - 46, ry + 3,
                    Float.isNaN(v) ? 0xFF8A90A6 : 0xFFEDEFF7, false);
            ry += ROW;
        }
        if (!note.isEmpty()) ctx.method_51433(field_22793, note, x + 10, ry + 4, 0xFF9AA0B4, false);
        HudScale.pop(ctx);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Mirrors the render layout, with rows starting 36 below the panel top. Clicks are always
        // consumed, even outside any row.
        int mx = (int) HudScale.toVirtual(click.comp_4798()), my = (int) HudScale.toVirtual(click.comp_4799());
        int h = JOINTS.length * ROW + 54;
        int x = 8;
        int ry = (HudScale.height() - h) / 2 + 36;
        for (int i = 0; i < JOINTS.length; i++) {
            if (mx >= x + 6 && mx <= x + W - 6 && my >= ry && my <= ry + ROW) { row = i; return true; }
            ry += ROW;
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        int slot = (int) JOINTS[row][1];
        // "Sink" moves in bigger steps; shift multiplies the step by five.
        float step = (slot == 19 ? 0.5f : 0.05f)
                * (KeyUtil.isKeyPressed(340) ? 5f : 1f);
        switch (key) {
            case 256 -> { method_25419(); return true; }
            case 264 -> { row = (row + 1) % JOINTS.length; return true; }
            // `floorMod` wraps upward movement, so from row 0 it lands on row 21.
            case 265 -> { row = Math.floorMod(row - 1, JOINTS.length); return true; }
            case 263 -> { nudge(slot, -step); return true; }
            case 262 -> { nudge(slot, step); return true; }
            case 259 -> { pose[slot] = Float.NaN; return true; } // unset the joint
            // Key 83 is S. The whole vector is saved, unset slots included.
            case 83 -> {
                EmoteFile.save(id, pose);
                note = "Saved to aurora-emotes.json";
                return true;
            }
        }
        return super.method_25404(input);
    }

    private void nudge(int slot, float by) {
        // An unset slot nudged by +0.05 becomes 0.05. The note is cleared so "Saved" disappears
        // once the pose changes again.
        float v = Float.isNaN(pose[slot]) ? 0f : pose[slot];
        pose[slot] = v + by;
        note = "";
    }

    /** Does not pause the game. */
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The held pose is dropped before switching screens.
        Emotes.clearEditorPose();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /** Open on whatever the player is playing, or tell them to play an emote first. */
    public static void open() {
        class_310 mc = class_310.method_1551();
        String worn = Cosmetics.getOwnEmote();
        // Requires a non-empty emote that `Emotes` knows; otherwise the player is told in chat and
        // nothing opens.
        if (worn.isEmpty() || Emotes.get(worn) == null) {
            if (mc.field_1724 != null) mc.field_1724.method_7353(
                class_2561.method_43470("\u00a7dAurora\u00a7r: play an emote first, then edit its pose"), false);
            return;
        }
        mc.method_1507(new EmotePoseEditorScreen(mc.field_1755, worn));
    }
}

package dev.weldera.aurora.gui;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.glass.GlassStyle;
import dev.weldera.aurora.util.KeyUtil;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The eight-slot emote wheel in Aurora's own frosted glass.
 * Release the emote key on a slot to play its emote.
 */
public final class EmoteWheelScreen extends class_437 implements GlassScreen {

    /**
     * Slot tiles are INNER wide at rest and centred on the ring midpoint, (52 + 118) / 2 = 85 from
     * the centre.
     */
    private static final int SLOTS = 8;
    private static final int HUB = 34;      // hub label radius
    private static final int INNER = 52;    // first ring
    private static final int OUTER = 118;   // second ring

    /**
     * -1 means no key is watched, so the tick never commits and only clicks act.
     */
    private final int key; // the emote key that spawned us; release to commit
    private int cx;
    private int cy;

    @Override
    public int[] glassGround() {
        return null;
    }

    private int hovered = -1;
    // Cleared once the picker takes over, so tick stops watching the key.
    private boolean armed = true;
    // Click mode once released over the hub: hovering does not commit, the user clicks.
    private boolean sticky;

    public EmoteWheelScreen(int key) {
        super(class_2561.method_43470("Emotes"));
        this.key = key;
    }

    /** Opened with no key to watch, so only clicks act. */
    public EmoteWheelScreen() {
        this(-1);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Bring a real-pixel coordinate into the virtual space (HudScale).
    private static double virt(double gui) {
        return HudScale.toVirtual(gui);
    }

    /**
     * Runs every tick but reads the hovered slot from the last rendered frame.
     */
    @Override
    public void method_25393() {
        // Hold mode: releasing the opening key commits the hovered slot.
        if (key >= 0 && armed && !sticky && !KeyUtil.isKeyPressed(key)) release();
    }

    /**
     * Releasing over the hub switches to click mode instead of closing, so a quick tap of the key
     * leaves the wheel open.
     */
    private void release() {
        if (hovered < 0) { sticky = true; return; }
        if (Cosmetics.wheelSlot(hovered).isEmpty()) {
            // Empty slot: open the picker to choose which emote fills it.
            armed = false;
            field_22787.method_1507(new EmotePickerScreen(hovered));
        } else {
            commit();
        }
    }

    /** Toggle-play the selected slot's emote, then close the wheel. */
    private void commit() {
        // Choosing the emote that is already playing passes "" to stop it. An empty slot plays
        // nothing. The wheel closes either way.
        if (hovered >= 0) {
            String id = Cosmetics.wheelSlot(hovered);
            if (!id.isEmpty()) {
                Cosmetics.setOwnEmote(id.equals(Cosmetics.getOwnEmote()) ? "" : id);
            }
        }
        method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int guiX, int guiY, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        // The backdrop is submitted before mark; mark also applies the scene blur, which must
        // happen before the tiles for them to draw as glass rather than fallback.
        Glass.mark(ctx);

        HudScale.push(ctx);
        // The pointer goes into virtual space so it is compared with HUB and the centre in the
        // same units.
        int mx = (int) virt(guiX);
        int my = (int) virt(guiY);
        // The centre is recomputed every frame, so slot positions follow resizes.
        this.cx = HudScale.width() / 2;
        this.cy = HudScale.height() / 2;

        float dx = mx - cx;
        float dy = my - cy;
        // atan2(dx, -dy) is 0 straight up and 90 to the right. Pointing right gives (90 + 382.5) %
        // 360 / 45 = 2.5, which is slot 2; 350 degrees gives 12.5 / 45, which is slot 0. Only the
        // hub radius deselects: any point farther out, even past OUTER, still picks a slot.
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Angle 0 north, clockwise; eight slots of 45 degrees, snapped to the nearest slot centre.
        hovered = dist < HUB ? -1 : (int) Math.floor(((Math.toDegrees(Math.atan2(dx, -dy)) + 360 + 22.5) % 360) / 45);

        for (int i = 0; i < SLOTS; i++) drawSlot(ctx, i, i == hovered);
        drawHub(ctx);
        HudScale.pop(ctx); // restore raw pixels
    }

    /** Centre of a slot in virtual space, 0 at top stepping 45 degrees clockwise. */
    private int[] slotCentre(int i) {
        // Subtracting 90 degrees puts slot 0 at the top, so it matches the index the hover maths
        // produces.
        double angle = Math.toRadians(i * 45D) - Math.PI / 2;
        int rad = (INNER + OUTER) / 2;
        return new int[] {
            cx + (int) Math.round(Math.cos(angle) * rad),
            cy + (int) Math.round(Math.sin(angle) * rad)
        };
    }

    private void drawSlot(class_332 ctx, int i, boolean hot) {
        int[] c = slotCentre(i);
        String id = Cosmetics.wheelSlot(i);
        boolean empty = id.isEmpty();
        // The spring is keyed per slot, so each tile eases in and out on its own.
        float t = Anim.spring("wheel#" + i, hot ? 1f : 0f, 300f, 0.78f); // 0..1

        // Each slot is a frosted tile that grows slightly as the hover spring settles.
        int s = Math.round(INNER + 8f * t);
        // The tile grows from 52 to 60 as t goes from 0 to 1.
        int x = c[0] - s / 2;
        int y = c[1] - s / 2;
        GlassStyle slot = hot ? Glass.CARD_ON : Glass.CARD;
        Glass.tile(ctx, x, y, s, s, 12, slot, Theme.mix(0x14FFFFFF, 0x24FFFFFF, t), t);
        // Accent ring on the hovered tile.
        Round.framed(ctx, x, y, s, s, 12, 0, hot
            ? Theme.alpha(0xFFB794F6, 190) : 0x24FFFFFF);

        if (empty) {
            // A plus sign marks an empty slot.
            Round.rect(ctx, c[0] - 7, c[1] - 1, 14, 2, 1, Theme.alpha(0xFF8A90A6, hot ? 220 : 120));
            Round.rect(ctx, c[0] - 1, c[1] - 7, 2, 14, 1, Theme.alpha(0xFF8A90A6, hot ? 220 : 120));
            return;
        }

        EmoteFigure.draw(ctx, c[0], c[1] - 6, id, hot ? 0xFFEDEFF7 : 0xFF9AA0B4);

        String label = labelOf(id);
        // The label may run 24 px wider than the tile and sits 4 px below it.
        ctx.method_25300(field_22793, trim(label, s + 24), c[0], c[1] + s / 2 + 4, hot ? 0xFFEDEFF7 : 0xFF8A90A6);
    }

    private void drawHub(class_332 ctx) {
        Glass.tile(ctx, cx - HUB, cy - HUB, HUB * 2, HUB * 2, HUB,
            Glass.WELL, Theme.alpha(0x14FFFFFF, 60), 0);
        String top;
        String bottom;
        if (hovered < 0) {
            top = "Emotes";
            bottom = sticky ? "click a slot, Esc to leave" : "point and release";
        } else if (Cosmetics.wheelSlot(hovered).isEmpty()) {
            top = "Empty";
            bottom = sticky ? "click to set" : "release to set";
        } else {
            top = labelOf(Cosmetics.wheelSlot(hovered));
            bottom = "right-click to change";
        }
        // The hub title fits in 60 px, the hub's diameter less 8.
        ctx.method_25300(field_22793, trim(top, HUB * 2 - 8), cx, cy - 8, 0xFFEDEFF7);
        ctx.method_25300(field_22793, trim(bottom, 108), cx, cy + 4, 0xFF8A90A6);
    }

    private static String labelOf(String id) {
        Emotes.Emote e = Emotes.get(id);
        return e == null ? id : e.label();
    }

    private String trim(String s, int w) {
        if (field_22793.method_1727(s) <= w) return s;
        return field_22793.method_27523(s, Math.max(0, w - field_22793.method_1727("…"))) + "…";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only the hub area counts as outside. A click beyond the ring still lands on the nearest
        // slot.
        if (hovered < 0) { method_25419(); return true; } // click the hub/outside: bail
        // Left picks and commits (the click-mode flow); right opens the picker.
        boolean right = click.method_74245() == 1;
        // A left click on an empty slot falls through to the picker as well.
        if (!right && !Cosmetics.wheelSlot(hovered).isEmpty()) {
            commit();
        } else {
            armed = false;
            field_22787.method_1507(new EmotePickerScreen(hovered));
        }
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(null);
    }
}

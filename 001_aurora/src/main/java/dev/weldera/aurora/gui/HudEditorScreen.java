package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.ExtraHuds;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Drag HUD elements into place. Elements can also be resized by scrolling,
 * reset to their default position, hidden, or opened in the module settings.
 * Everything is laid out in HudScale's virtual units.
 */
public final class HudEditorScreen extends class_437 {
    private final class_437 parent;
    /** Every movable HUD rectangle drawn last frame. [0] element, [1] owner. */
    private final List<Object[]> targets = new ArrayList<>();

    /**
     * The element being dragged, or null between drags. dragOffX/Y hold where it was grabbed
     * relative to its top-left, in virtual units, so it does not jump to the pointer.
     */
    private DraggableHud dragging;
    private int dragOffX;
    private int dragOffY;

    /** Snap reach, in virtual units. */
    private static final int SNAP = 4;

    /** An alignment line was snapped to: drawn while the drag lasts. */
    private int guideX = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means there is no line on that axis.
     */
    private int guideY = Integer.MIN_VALUE;

    /**
     * Set only by scrolling. Scroll changes are saved once, on close, while clicks, drags and
     * resets save at once.
     */
    private boolean dirty;

    /** Holding Alt turns snapping off for a moment, so HUDs can be placed freely. */
    private boolean snapOff;

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }

    /**
     * Cleared and refilled every frame, only for buttons actually drawn, so a tool row that is not
     * showing cannot be clicked.
     */
    private final List<Object[]> gearHits = new ArrayList<>();  // [Rect, owner module]
    private final List<Object[]> resetHits = new ArrayList<>(); // [Rect, element]
    private final List<Object[]> hideHits = new ArrayList<>();  // [Rect, element, owner]

    /** Escape goes back to the screen the editor was opened from. */
    public HudEditorScreen(class_437 parent) {
        super(class_2561.method_43470("HUD Editor"));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() { return false; } // does not pause the game

    /** Every HUD element of the enabled modules, with its owner. */
    private void collect() {
        targets.clear();
        for (dev.weldera.aurora.module.Module m : Aurora.INSTANCE.getModuleManager().getModules()) {
            if (!m.isEnabled()) continue;
            if (m instanceof DraggableHud d) targets.add(new Object[]{d, m});
            if (m instanceof ExtraHuds e) for (DraggableHud x : e.extraHuds())
                targets.add(new Object[]{x, m});
        }
    }

    @Override
    public void method_25394(class_332 ctx, int guiMx, int guiMy, float delta) {
        // Failures here are swallowed so the overlay still draws.
        try { method_57734(ctx); } catch (Exception ignored) {}
        ctx.method_25294(0, 0, field_22789, field_22790, dev.weldera.aurora.gui.Theme.alpha(0x060810, 130));

        // Everything below is drawn and hit-tested in virtual units.
        HudScale.push(ctx);
        int mx = (int) HudScale.toVirtual(guiMx);
        int my = (int) HudScale.toVirtual(guiMy);

        // The HUDs themselves, where you left them.
        for (dev.weldera.aurora.module.Module m : Aurora.INSTANCE.getModuleManager().getModules())
            if (m.isEnabled()) Aurora.INSTANCE.getModuleManager().renderOne(m, ctx);
        // Rebuilt every frame after the HUDs are drawn. A module switched off drops out of targets
        // and out of every hit list.
        collect();
        gearHits.clear();
        resetHits.clear();
        hideHits.clear();
        // Guides are drawn before the frames, so the frames sit on top of them.
        drawGuides(ctx);

        String hint = "Drag to move, scroll to resize (down past the smallest turns it off), right-click or the arrow resets one, Ctrl-R resets all, Alt places freely";
        ctx.method_25300(field_22793, hint, HudScale.width() / 2, 8, dev.weldera.aurora.gui.Theme.alpha(0xFF8A90A6, 200));

        for (Object[] t : targets) {
            DraggableHud d = (DraggableHud) t[0];
            dev.weldera.aurora.module.Module owner = (dev.weldera.aurora.module.Module) t[1];
            // The rectangle as it actually appears on screen.
            int[] b = shown(d);
            // Elements with no size are neither framed nor hit-tested. Click, scroll and snap skip
            // them the same way.
            if (b[2] <= 0 || b[3] <= 0) continue;

            boolean held = d == dragging;
            // The held element stays highlighted even when the pointer outruns it.
            boolean overEl = held || (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]);
            boolean off = d.hudHidden();
            // Hidden elements are framed in red.
            int edge = off ? Theme.alpha(0xFFC05563, overEl ? 230 : 120)
                    : held ? 0xFFB794F6
                    : overEl ? Theme.alpha(0xFFB794F6, 210) : Theme.alpha(0xFFFFFFFF, 60);

            if (overEl) Round.rect(ctx, b[0] - 2, b[1] - 2, b[2] + 4, b[3] + 4, 4,
                    Theme.alpha(0xFFB794F6, held ? 34 : 20));
            Round.framed(ctx, b[0] - 2, b[1] - 2, b[2] + 4, b[3] + 4, 4, 0, edge);

            if (overEl) {
                String label = owner.getName();
                if (d != owner) label = elementName(d, owner);
                if (off) label += " (off)";
                int lw = field_22793.method_1727(label) + 8;
                // Kept on screen horizontally. The outer max wins, so a label wider than the
                // screen starts at 0.
                int lx = Math.max(0, Math.min(b[0] - 2, HudScale.width() - lw));
                // Above the element, or 4 below it when fewer than 14 units are free above.
                int ly = b[1] - 14 < 0 ? b[1] + b[3] + 4 : b[1] - 14;
                Round.rect(ctx, lx, ly, lw, 11, 3, Theme.alpha(0x0B0D16, 225));
                ctx.method_51433(field_22793, label, lx + 4, ly + 2, held ? 0xFFB794F6 : 0xFFEDEFF7, false);
            }

            // Gear, reset and hide buttons in a row above the element's right
            // edge, shown while the element or the row is hovered.
            int bs = 13;
            // Three 13-unit buttons with 3-unit gaps make a row 45 wide. It is right-aligned to
            // the element and pulled left to stay on screen: a right edge of 200 puts gear at 155,
            // reset at 171 and hide at 187.
            int ty = Math.max(0, b[1] - bs - 3);
            int row = bs * 3 + 6;
            int gx = Math.min(HudScale.width() - row, b[0] + b[2] - row);
            int rxb = gx + bs + 3;
            int hxb = rxb + bs + 3;
            // Never shown while dragging. Hovering the row itself keeps it up, so the pointer can
            // travel from the element to a button.
            boolean showTools = !held && (overEl
                    || (mx >= gx && mx <= hxb + bs && my >= ty && my <= ty + bs));
            if (showTools) {
                drawGear(ctx, gx, ty, bs, mx, my);
                drawReset(ctx, rxb, ty, bs, mx, my);
                drawHide(ctx, hxb, ty, bs, mx, my, off);
                gearHits.add(new Object[]{new Rect(gx, ty, bs, bs), owner});
                resetHits.add(new Object[]{new Rect(rxb, ty, bs, bs), d});
                hideHits.add(new Object[]{new Rect(hxb, ty, bs, bs), d, owner});
            }
        }
        HudScale.pop(ctx);
    }

    /** Lines at the snap targets hit during the current drag. */
    private void drawGuides(class_332 ctx) {
        if (dragging == null) return;
        int c = Theme.alpha(0xFFB794F6, 190);
        if (guideX != Integer.MIN_VALUE) ctx.method_25294(guideX, 0, guideX + 1, HudScale.height(), c);
        if (guideY != Integer.MIN_VALUE) ctx.method_25294(0, guideY, HudScale.width(), guideY + 1, c);
    }

    private void drawGear(class_332 ctx, int x, int y, int s, int mx, int my) {
        boolean hov = mx >= x && mx <= x + s && my >= y && my <= y + s;
        Round.rect(ctx, x, y, s, s, 4, hov ? 0xFFB794F6 : Theme.alpha(0x0B0D16, 225));
        Round.framed(ctx, x, y, s, s, 4, 0, 0x24FFFFFF);
        int cx = x + s / 2, cy = y + s / 2;
        int c = hov ? 0xFF16121F : 0xFFEDEFF7;
        // a ring with its hole left out
        Round.circle(ctx, cx, cy, 7, c);
        Round.circle(ctx, cx, cy, 3, hov ? 0xFFB794F6 : Theme.alpha(0x0B0D16, 225));
    }

    /** A minus while shown, a plus while hidden. */
    private void drawHide(class_332 ctx, int x, int y, int s, int mx, int my, boolean off) {
        boolean hov = mx >= x && mx <= x + s && my >= y && my <= y + s;
        int bg = off ? (hov ? 0xFF5FA86B : Theme.alpha(0x0B0D16, 225))
                : (hov ? 0xFFC05563 : Theme.alpha(0x0B0D16, 225));
        Round.rect(ctx, x, y, s, s, 4, bg);
        Round.framed(ctx, x, y, s, s, 4, 0, 0x24FFFFFF);
        int c = hov ? 0xFFFFFFFF : 0xFFEDEFF7;
        ctx.method_25294(x + 3, y + s / 2, x + s - 3, y + s / 2 + 1, c);
        if (off) ctx.method_25294(x + s / 2, y + 3, x + s / 2 + 1, y + s - 3, c);
    }

    /** Reset button: an open bracket with a hook at the bottom right. */
    private void drawReset(class_332 ctx, int x, int y, int s, int mx, int my) {
        boolean hov = mx >= x && mx <= x + s && my >= y && my <= y + s;
        Round.rect(ctx, x, y, s, s, 4, hov ? 0xFFB794F6 : Theme.alpha(0x0B0D16, 225));
        Round.framed(ctx, x, y, s, s, 4, 0, 0x24FFFFFF);
        int c = hov ? 0xFF16121F : 0xFFEDEFF7;
        int left = x + 4, right = x + s - 4, top = y + 4, bottom = y + s - 4;
        ctx.method_25294(left, top, left + 1, bottom, c);
        ctx.method_25294(left, top, right, top + 1, c);
        ctx.method_25294(left, bottom - 1, right, bottom, c);
        ctx.method_25294(right - 1, bottom - 3, right, bottom, c);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = HudScale.toVirtual(click.comp_4798());
        double my = HudScale.toVirtual(click.comp_4799());

        // Buttons are tested before elements, because the row can lie over another element.
        for (Object[] g : gearHits) {
            if (((Rect) g[0]).has(mx, my)) {
                field_22787.method_1507(new AuroraScreen((dev.weldera.aurora.module.Module) g[1]));
                return true;
            }
        }
        for (Object[] r : resetHits) {
            if (((Rect) r[0]).has(mx, my)) {
                ((DraggableHud) r[1]).resetHudPos();
                dev.weldera.aurora.config.ConfigManager.save();
                return true;
            }
        }
        for (Object[] hd : hideHits) {
            if (((Rect) hd[0]).has(mx, my)) {
                toggleHidden((DraggableHud) hd[1], (dev.weldera.aurora.module.Module) hd[2]);
                dev.weldera.aurora.config.ConfigManager.save();
                return true;
            }
        }

        // Topmost first: the last drawn sits on top.
        for (int i = targets.size() - 1; i >= 0; i--) {
            DraggableHud d = (DraggableHud) targets.get(i)[0];
            int[] b = shown(d);
            if (b[2] <= 0 || b[3] <= 0) continue;
            if (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]) {
                // Button 1 is the right button: it resets instead of starting a drag.
                if (click.method_74245() == 1) {
                    d.resetHudPos();
                    dev.weldera.aurora.config.ConfigManager.save();
                    return true;
                }
                dragging = d;
                dragOffX = (int) (mx - b[0]);
                dragOffY = (int) (my - b[1]);
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double ox, double oy) {
        if (dragging == null) return super.method_25403(click, ox, oy);
        int[] b = shown(dragging);
        // Virtual units the whole way, clamped to the virtual screen.
        double vx = HudScale.toVirtual(click.comp_4798());
        double vy = HudScale.toVirtual(click.comp_4799());
        // Clamped before snapping. The max applies last, which pins an element larger than the
        // screen at 0. Example: screen 480, element 100 wide, pointer at 470 grabbed at offset 10
        // gives 460, clamped to 380.
        int nx = Math.max(0, Math.min((int) (vx - dragOffX), HudScale.width() - b[2]));
        int ny = Math.max(0, Math.min((int) (vy - dragOffY), HudScale.height() - b[3]));
        // Cleared on every move, so a line shows only while that axis is snapped right now.
        guideX = Integer.MIN_VALUE;
        guideY = Integer.MIN_VALUE;
        if (!snapOff) {
            long[] sx = snap(nx, b[2], true);
            long[] sy = snap(ny, b[3], false);
            nx = (int) sx[0];
            ny = (int) sy[0];
            // Only when a line actually snapped.
            if (sx[1] != Integer.MIN_VALUE) guideX = (int) sx[1];
            if (sy[1] != Integer.MIN_VALUE) guideY = (int) sy[1];
        }
        // The position is written on every move; saving waits for the release.
        setPos(dragging, nx, ny);
        return true;
    }

    /** Stores a virtual position in whatever space the element keeps its own in. */
    private static void setPos(DraggableHud d, int virtualX, int virtualY) {
        // GUI-space elements get their position converted and rounded. At GUI scale 3 the factor
        // is 2/3, so virtual 90 is stored as 60.
        if (d.hudInGuiSpace()) {
            d.setHudPos((int) Math.round(HudScale.toGui(virtualX)),
                        (int) Math.round(HudScale.toGui(virtualY)));
        } else {
            d.setHudPos(virtualX, virtualY);
        }
    }

    /** The nearest alignment line within SNAP, for one axis. Screen edges and
     *  centre always count, as do the edges and centres of the other elements.
     *  Returns {position, guide line}; the guide is Integer.MIN_VALUE when
     *  nothing snapped. */
    private long[] snap(int pos, int size, boolean horizontal) {
        int screen = horizontal ? HudScale.width() : HudScale.height();
        List<Integer> lines = new ArrayList<>();
        // Screen start, centre and end always count, and are listed ahead of other elements'
        // lines.
        lines.add(0);
        lines.add(screen / 2);
        lines.add(screen);
        for (Object[] t : targets) {
            DraggableHud d = (DraggableHud) t[0];
            // The dragged element never snaps to itself.
            if (d == dragging) continue;
            int[] o = shown(d);
            if (o[2] <= 0 || o[3] <= 0) continue;
            int start = horizontal ? o[0] : o[1];
            int len = horizontal ? o[2] : o[3];
            lines.add(start);
            lines.add(start + len / 2);
            lines.add(start + len);
        }

        int best = Integer.MAX_VALUE;
        int bestPos = pos;
        int guide = Integer.MIN_VALUE;
        for (int line : lines) {
            // The element's start, its centre, or its end - whichever is being
            // dragged into line.
            int[] offsets = {0, size / 2, size};
            for (int off : offsets) {
                // want is the position that puts the element's start, centre or end on the line.
                // Example: pos 97, size 20, line 100 gives want 100 at distance 3, which wins.
                // Wants 90 and 80 lie beyond SNAP.
                int want = line - off;
                int dist = Math.abs(want - pos);
                // Strict < keeps the first of equally near candidates, so screen lines win ties. A
                // distance of exactly SNAP still counts.
                if (dist < best && dist <= SNAP) {
                    best = dist;
                    bestPos = want;
                    guide = line;
                }
            }
        }
        // Never off the screen for lining up with something offscreen.
        int max = screen - size;
        return new long[] { Math.max(0, Math.min(bestPos, max)), guide };
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // One save per drag, on release.
        if (dragging != null) {
            dragging = null;
            guideX = Integer.MIN_VALUE;
            guideY = Integer.MIN_VALUE;
            dev.weldera.aurora.config.ConfigManager.save();
            return true;
        }
        return super.method_25406(click);
    }

    /** Flips Hidden on a sub-element; on the module's own HUD it switches the
     *  module off instead. */
    private static void toggleHidden(DraggableHud d, dev.weldera.aurora.module.Module owner) {
        // The module's own HUD has no Hidden flag here. The module is switched off and leaves
        // targets on the next frame.
        if (d == owner) {
            owner.setEnabled(false);
            return;
        }
        d.setHudHidden(!d.hudHidden());
    }

    /** The part's name, not the owner's again: a window with several
     *  parts has to say which one you are holding. */
    private static String elementName(DraggableHud d, dev.weldera.aurora.module.Module owner) {
        if (d instanceof GuiTweaksModule.Part p) return p.key.label;
        return owner.getName();
    }

    /** What this element is really on screen right now, at its real scale -
     *  what you grab, frame, and test.
     *
     *  The size scales around the element's own position, where the widget
     *  draws scaled from. */
    private static int[] shown(DraggableHud d) {
        int[] b = d.getLastBounds();
        float s = d.getHudScale();
        // Scaled about the element's stored position. For example, anchor x 100 and bounds x 110,
        // width 40 at scale 1.5 become x 115, width 60. Elements reporting scalesItself keep their
        // bounds as they are.
        if (s != 1.0f && !d.scalesItself()) {
            float ax = d.getHudX(), ay = d.getHudY();
            b = new int[]{
                    Math.round(ax + (b[0] - ax) * s),
                    Math.round(ay + (b[1] - ay) * s),
                    Math.round(b[2] * s), Math.round(b[3] * s)};
        }
        // Elements kept in GUI coords are converted into virtual units.
        return d.hudInGuiSpace() ? toVirtual(b) : b;
    }

    private static int[] toVirtual(int[] b) {
        // Each value is rounded on its own, so the converted right edge can differ by one from
        // converting x + w.
        return new int[]{
                (int) Math.round(HudScale.toVirtual(b[0])),
                (int) Math.round(HudScale.toVirtual(b[1])),
                (int) Math.round(HudScale.toVirtual(b[2])),
                (int) Math.round(HudScale.toVirtual(b[3]))};
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        double mx = HudScale.toVirtual(mouseX);
        double my = HudScale.toVirtual(mouseY);
        // The top-most scalable element under the cursor.
        for (int i = targets.size() - 1; i >= 0; i--) {
            DraggableHud d = (DraggableHud) targets.get(i)[0];
            // A non-scalable element on top does not block a scalable one beneath it.
            if (!d.hudScalable()) continue;
            int[] b = shown(d);
            if (b[2] <= 0 || b[3] <= 0) continue;
            if (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]) {
                // Down-scrolls over a hidden element are consumed without any change.
                if (d.hudHidden()) {
                    // Scrolling up brings a hidden element back.
                    if (vertical > 0) {
                        d.setHudHidden(false);
                        dirty = true;
                    }
                    return true;
                }
                // 0.1 per wheel step, capped at 6. Scale 0.3 scrolled down once gives 0.2, below
                // 0.25, so the element is hidden and keeps its 0.3 scale for when it returns.
                float next = d.getHudScale() + (float) vertical * 0.1f;
                // Below the smallest size the element is switched off.
                if (next < 0.25f) d.setHudHidden(true);
                else d.setHudScale(Math.min(6.0f, next));
                dirty = true;
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // GLFW codes: 256 is Escape, 82 is R, modifier bit 2 is Control, and 342 and 346 are left
        // and right Alt.
        if (input.comp_4795() == 256) { // ESC -> back where we came from, not out
            method_25419();
            return true;
        }
        // Ctrl-R resets every element.
        if (input.comp_4795() == 82 && (input.comp_4797() & 2) != 0) {
            // Covers only elements of modules that were enabled at the last frame, hidden ones
            // included.
            for (Object[] t : targets) ((DraggableHud) t[0]).resetHudPos();
            dev.weldera.aurora.config.ConfigManager.save();
            return true;
        }
        // Left or right Alt held: no snapping.
        if (input.comp_4795() == 342 || input.comp_4795() == 346) snapOff = true;
        return super.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) {
        // Snapping returns once Alt is released.
        if (input.comp_4795() == 342 || input.comp_4795() == 346) snapOff = false;
        return super.method_16803(input);
    }

    @Override
    public void method_25419() {
        // Saves pending scroll changes before leaving.
        if (dirty) {
            dev.weldera.aurora.config.ConfigManager.save();
            dirty = false;
        }
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}

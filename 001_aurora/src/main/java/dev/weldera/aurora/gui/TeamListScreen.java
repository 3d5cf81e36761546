/*
 * Edits the comma-separated list of names held in a StringSetting. The constructor splits and
 * trims the stored value into names, skipping empty parts. Clicks and keys then add, rename or
 * remove entries through the single typing field. Every change goes through save, which joins the
 * list back with commas, tells HitboxesModule to reload and writes the config. editing holds the
 * index of the row being renamed, or -1 when the field adds a new name, and it is shifted whenever
 * a row before it is removed.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.module.modules.HitboxesModule;
import dev.weldera.aurora.module.setting.StringSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The teammate list, as its own window.
 */
public final class TeamListScreen extends class_437 implements GlassScreen {

    private final class_437 parent;
    private final StringSetting backing;

    private final List<String> names = new ArrayList<>();
    private String typing = "";
    private int editing = -1;
    /**
     * Grows by delta on every frame and drives the caret blink.
     */
    private float caret;

    private static final int W = 300, H = 240;
    private int x, y;

    public TeamListScreen(class_437 parent, StringSetting backing)
    {
        super(class_2561.method_43470("Teammates"));

        this.parent  = parent;
        this.backing = backing;

        // Example: " alice, ,bob " yields alice and bob.
        for (String part : backing.getValue().split(","))
        {
            String name = part.trim();
            if (!name.isEmpty()) names.add(name);
        }
    }

    @Override
    protected void method_25426()
    {
        // Render and click handling both lay out from x and y set here, so the drawn controls and
        // their hit areas stay aligned.
        x = (field_22789 - W) / 2;
        y = (field_22790 - H) / 2;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta)
    {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        caret += delta;

        Glass.panel(ctx, x, y, W, H, 12, -1643113697, 620756991);

        ctx.method_51433(field_22793, "Teammates", x + 16, y + 14, -1183753, false);
        ctx.method_51433(field_22793, "" + names.size() + " on your team", x + 16, y + 26, -7696218, false);

        // The field on a sunken well.
        int fx = x + 16, fy = y + 44, fw = W - 32 - 44 - 8, fh = 20;
        // The well is focused only while adding a name; while renaming, the highlighted row marks
        // the edit instead.
        Glass.of(ctx).rect(fx, fy, fw, fh).radius(6).style(Glass.WELL).focus(editing < 0 ? 1f : 0f).submit();

        // When Glass is not available, the field is drawn with plain Round shapes instead.
        if (!Glass.available())
        {
            Round.rect(ctx, fx, fy, fw, fh, 6, 520752149);
            Round.framed(ctx, fx, fy, fw, fh, 6, 0, 620756991);
        }

        // The placeholder shows only when adding with an empty field. A rename cleared down to
        // nothing shows an empty field.
        String shown = typing.isEmpty() && editing < 0 ? "Type a name" : typing;
        int shownColor = typing.isEmpty() && editing < 0 ? -7696218 : -1183753;
        ctx.method_51433(field_22793, shown, fx + 7, fy + 6, shownColor, false);

        // caret / 6 changes parity every 6 units of delta, so the caret shows for 6 units and
        // hides for 6.
        if ((int) (caret / 6f) % 2 == 0)
        {
            int cw = field_22793.method_1727(typing);
            ctx.method_25294(fx + 7 + cw + 1, fy + 5, fx + 8 + cw + 1, fy + fh - 5, Theme.alpha(-4745994, 0xDC));
        }

        int bx = fx + fw + 8, bw = 44;
        boolean addHover = hit(mouseX, mouseY, bx, fy, bw, fh);
        Round.rect(ctx, bx, fy, bw, fh, 6, addHover ? Theme.alpha(-4745994, 0xD2) : Theme.alpha(-4745994, 0x96));
        ctx.method_25300(field_22793, editing < 0 ? "Add" : "Save", bx + bw / 2, fy + 6, -15593956);

        int ly = y + 74;

        if (names.isEmpty())
        {
            ctx.method_51433(field_22793, "Nobody yet. Names are matched whole,", x + 16, ly + 6, -7696218, false);
            ctx.method_51433(field_22793, "and case does not matter.", x + 16, ly + 18, -7696218, false);
        }

        // Rows start 74 px down and step 24 px while ly < y + 196, so at most six rows are drawn
        // (offsets 74 to 194). Any further names stay in the list and in the setting but have no
        // row.
        for (int i = 0; i < names.size() && ly < y + H - 44; i++, ly += 24)
        {
            int rw = W - 32;
            boolean rowHover = hit(mouseX, mouseY, x + 16, ly, rw, 20);

            Round.rect(ctx, x + 16, ly, rw, 20, 6, rowHover ? 620756991 : 352321535);
            ctx.method_51433(field_22793, names.get(i), x + 16 + 8, ly + 6, i == editing ? -4745994 : -1183753, false);

            boolean xHover = hit(mouseX, mouseY, x + 16 + rw - 22, ly, 20, 20);
            ctx.method_25300(field_22793, "\u2715", x + 16 + rw - 12, ly + 6, xHover ? -889491 : -7696218);
        }

        int dy = y + H - 30;
        boolean doneHover = hit(mouseX, mouseY, x + 16, dy, W - 32, 20);
        Round.rect(ctx, x + 16, dy, W - 32, 20, 6, doneHover ? 620756991 : 352321535);
        ctx.method_25300(field_22793, "Done", x + W / 2, dy + 6, -1183753);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled)
    {
        double mx = click.comp_4798(), my = click.comp_4799();
        // Repeats the field geometry from render: fw is 300 - 32 - 44 - 8 = 216, so the button
        // spans fx + 224 to fx + 268. It must stay in step with the drawing.
        int fy = y + 44, fw = W - 32 - 44 - 8, fh = 20;

        int bx = x + 16 + fw + 8, bw = 44;

        if (hit(mx, my, bx, fy, bw, fh))
        {
            commit();
            return true;
        }

        int ly = y + 74;

        // Uses the same row bounds as render, so only visible rows are clickable.
        for (int i = 0; i < names.size() && ly < y + H - 44; i++, ly += 24)
        {
            int rw = W - 32;

            // The remove cross lies inside the row, so it is tested before the row itself.
            if (hit(mx, my, x + 16 + rw - 22, ly, 20, 20))
            {
                names.remove(i);
                // Example: with editing at 3, removing row 1 leaves editing at 2, still the same
                // name. Removing the row being edited drops the edit.
                if (editing == i) { editing = -1; typing = ""; }
                else if (editing > i) editing--;
                save();
                return true;
            }

            if (hit(mx, my, x + 16, ly, rw, 20))
            {
                editing = i;
                typing = names.get(i);
                return true;
            }
        }

        if (hit(mx, my, x + 16, y + H - 30, W - 32, 20))
        {
            method_25419();
            return true;
        }

        return super.method_25402(click, doubled);
    }

    /** Only what a name can be. A comma in one splits it into two members. */
    @Override
    public boolean method_25400(class_11905 input)
    {
        String typed = input.method_74226();

        if (!typed.isEmpty() && typing.length() < 16)
        {
            char c = typed.charAt(0);

            // Only the first character of the input is looked at. Letters, digits and underscore
            // are kept, up to 16 in all.
            if (Character.isLetterOrDigit(c) || c == '_') { typing += c; return true; }
        }

        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input)
    {
        int key = input.comp_4795();

        if (Clip.isPaste(key, input.comp_4797()))
        {
            // Example: with "abc" typed, pasting "de-f g" keeps "defg", giving "abcdefg". Anything
            // past 16 characters is cut off.
            String pasted = Clip.paste().replaceAll("[^A-Za-z0-9_]", "");
            typing = (typing + pasted).length() <= 16 ? typing + pasted : (typing + pasted).substring(0, 16);
            return true;
        }

        if (Clip.isCopy(key, input.comp_4797())) { Clip.copy(typing); return true; }

        switch (key)
        {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER:
                commit();
                return true;

            case GLFW.GLFW_KEY_BACKSPACE:
                if (!typing.isEmpty()) typing = typing.substring(0, typing.length() - 1);
                return true;

            case GLFW.GLFW_KEY_ESCAPE:
                // Escape leaves an edit before it closes the window.
                if (editing >= 0) { editing = -1; typing = ""; return true; }
                method_25419();
                return true;
        }

        return super.method_25404(input);
    }

    /** Replaces the name being edited, or adds a new one unless it is already there in any case. */
    private void commit()
    {
        String name = typing.trim();
        // Blank input does nothing and leaves any rename open.
        if (name.isEmpty()) return;

        if (editing >= 0 && editing < names.size())
        {
            // A rename replaces the entry in place, so the list order is kept.
            names.set(editing, name);
        }
        else
        {
            // A name already present, in any letter case, clears the field without saving.
            for (String existing : names) if (existing.equalsIgnoreCase(name)) { typing = ""; return; }
            names.add(name);
        }

        editing = -1;
        typing = "";
        save();
    }

    private void save()
    {
        // Typed, pasted and loaded names carry no commas, so this joined string splits back into
        // the same names in the constructor.
        backing.setValue(String.join(",", names));

        // Let the hitboxes module pick up the new list.
        HitboxesModule mod = HitboxesModule.get();
        // When HitboxesModule.get() gives null, only the setting and the config file are updated.
        if (mod != null) mod.onSettingsChanged();

        ConfigManager.save();
    }

    private static boolean hit(double mx, double my, int rx, int ry, int rw, int rh)
    {
        // Edges are inclusive on all four sides, as in the story viewer's Rect.
        return mx >= rx && mx <= rx + rw && my >= ry && my <= ry + rh;
    }

    @Override
    public void method_25419()
    {
        // Returns straight to parent through class_310.method_1551(). Nothing is saved here, since
        // each change was saved when it was made.
        class_310.method_1551().method_1507(parent);
    }

    @Override public boolean method_25421() { return false; }

    static String normalise(String name) { return name.trim().toLowerCase(Locale.ROOT); }
}

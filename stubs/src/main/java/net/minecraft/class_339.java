// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A widget with a box, a message and a tooltip; it tracks hover while drawn and focus as given
// by its screen. Subclasses decide what a click or a key does.
public abstract class class_339 {
    public boolean field_22764 = true;
    public boolean field_22763 = true;

    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public void method_25358(int width) { this.width = width; }

    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    // Host: the tooltip, for printing a screen.
    public class_7919 tooltip() { return tooltip; }

    public boolean method_49606() { return hovered; }
    public boolean method_25370() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    // Hidden widgets are skipped; hover follows the mouse of the frame.
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = isMouseOver(mouseX, mouseY);
        method_48579(ctx, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 ctx, int mouseX, int mouseY, float delta);

    // A left click inside an active, visible widget is taken.
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || click.method_74245() != 0 || !isMouseOver(click.comp_4798(), click.comp_4799())) return false;
        onClick(click, doubled);
        return true;
    }

    public void onClick(class_11909 click, boolean doubled) {}

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean method_25404(class_11908 input) { return false; }

    public boolean method_25400(class_11905 input) { return false; }

    // The message in the middle of the box, as the GUI's text renderer draws it.
    protected void drawMessage(class_332 ctx) {
        if (message == null) return;
        class_327 tr = new class_327();
        String s = message.getString();
        if (!s.isEmpty()) ctx.method_25300(tr, s, x + width / 2, y + (height - tr.field_2000) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}

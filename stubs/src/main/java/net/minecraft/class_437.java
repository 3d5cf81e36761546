// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

// A GUI screen. The client hands it its size on init (between the init events); the screen keeps
// its widgets in a live list, draws them after its own background and passes mouse and key input
// on to them.
public class class_437 {
    private static final int KEY_ESCAPE = 256;

    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // The screen's widgets, live: adding to this list puts a widget on the screen.
    public List<class_339> buttons() {
        return children;
    }

    // Called by the client when the screen is shown: stores client and size, then rebuilds the
    // widgets through the screen's own init hook.
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        focused = null;
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, this, width, height);
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    public void method_25410(int width, int height) {
        method_25423(field_22787, width, height);
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    // Draws the frame the way the client does: through method_25394, between the screen's
    // render events.
    public void method_47413(class_332 ctx, int mouseX, int mouseY, float delta) {
        ScreenEvents.beforeRender(this).invoker().beforeRender(this, ctx, mouseX, mouseY, delta);
        method_25394(ctx, mouseX, mouseY, delta);
        ScreenEvents.afterRender(this).invoker().afterRender(this, ctx, mouseX, mouseY, delta);
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        for (class_339 w : new ArrayList<>(children)) w.method_25394(ctx, mouseX, mouseY, delta);
    }

    // The background is GPU work only.
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    protected void method_57734(class_332 ctx) {}

    public void method_25393() {}

    public void method_25432() {}

    public boolean method_25421() { return true; }

    public boolean closesOnEscape() { return true; }

    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    // The first widget that takes the click gets the focus.
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 w : new ArrayList<>(children)) {
            if (w.method_25402(click, doubled)) {
                setFocused(w);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean method_25406(class_11909 click) {
        for (class_339 w : new ArrayList<>(children))
            if (w.method_25406(click)) return true;
        return false;
    }

    public boolean method_25403(class_11909 click, double dx, double dy) {
        return focused != null && focused.method_25403(click, dx, dy);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_339 w : new ArrayList<>(children))
            if (w.isMouseOver(mouseX, mouseY) && w.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }

    // Escape closes the screen unless the focused widget uses the key.
    public boolean method_25404(class_11908 input) {
        if (focused != null && focused.method_25404(input)) return true;
        if (input.comp_4795() == KEY_ESCAPE && closesOnEscape()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(class_11908 input) {
        return false;
    }

    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }

    protected void setFocused(class_339 widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A slider holding a value from 0 to 1; a click or drag sets it from the mouse position.
public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    // Shows the value in the message.
    protected abstract void updateMessage();

    // Hands the value to whatever the slider controls.
    protected abstract void applyValue();

    @Override
    public void onClick(class_11909 click, boolean doubled) {
        setFromMouse(click.comp_4798());
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (!field_22763) return false;
        setFromMouse(click.comp_4798());
        return true;
    }

    private void setFromMouse(double mouseX) {
        double v = Math.clamp((mouseX - method_46426()) / Math.max(1, method_25368()), 0.0, 1.0);
        if (v == field_22753) return;
        field_22753 = v;
        applyValue();
        updateMessage();
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        drawMessage(ctx);
    }
}

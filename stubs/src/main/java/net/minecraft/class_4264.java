// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A widget pressed by a click or, while focused, by Enter or Space.
public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(class_11909 click, boolean doubled) {
        onPress();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !field_22764) return false;
        int key = input.comp_4795();
        if (key != 257 && key != 32 && key != 335) return false;
        onPress();
        return true;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_75794(ctx);
        drawMessage(ctx);
    }

    // The button's box: GPU work only.
    protected void method_75794(class_332 ctx) {}
}

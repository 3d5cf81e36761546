// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A one-line text field: typed characters go in at the caret while it is focused.
public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int cursor;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public String method_1882() { return text; }

    public int method_1881() { return cursor; }

    /**
     * Text is stored as given, unlike Minecraft's field, which cuts it to its maximum length (32
     * by default).
     */
    public void method_1852(String text) {
        this.text = text;
        this.cursor = text.length();
    }

    // The shift flag would extend a selection; the stand-in keeps none.
    public void method_1883(int cursor, boolean shift) {
        this.cursor = Math.clamp(cursor, 0, text.length());
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Typed text goes in with no length limit, unlike Minecraft's field.
        if (!method_25370() || !field_22763 || !input.method_74227()) return false;
        String s = input.method_74226();
        text = text.substring(0, cursor) + s + text.substring(cursor);
        cursor += s.length();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!method_25370() || !field_22763) return false;
        // Only these plain keys act; Ctrl shortcuts such as select-all, copy and paste do nothing
        // here, unlike in Minecraft.
        switch (input.comp_4795()) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    int from = text.offsetByCodePoints(cursor, -1);
                    text = text.substring(0, from) + text.substring(cursor);
                    cursor = from;
                }
            }
            case 261 -> { // delete
                if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(text.offsetByCodePoints(cursor, 1));
            }
            case 263 -> { if (cursor > 0) cursor = text.offsetByCodePoints(cursor, -1); }
            case 262 -> { if (cursor < text.length()) cursor = text.offsetByCodePoints(cursor, 1); }
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_51433(renderer, text, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, 0xFFE0E0E0, true);
    }
}

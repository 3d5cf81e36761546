// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// An immutable text style: colour, font and click and hover actions; each "with" returns a copy.
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    private final class_5251 color;
    private final class_11719 font;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, class_11719 font, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.font = font;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, font, clickEvent, hoverEvent);
    }

    public class_2583 method_10977(class_124 formatting) {
        return method_27703(class_5251.method_27717(formatting.rgb()));
    }

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, font, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, font, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, font, clickEvent, hoverEvent);
    }
}

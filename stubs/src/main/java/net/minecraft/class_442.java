// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The title screen: a column of menu buttons, a language icon and the copyright line. Only Quit
// acts here; there are no worlds or servers to pick.
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.singleplayer", "Singleplayer"), b -> {})
                .method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.multiplayer", "Multiplayer"), b -> {})
                .method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.online", "Minecraft Realms"), b -> {})
                .method_46434(x, y + 48, 200, 20).method_46431());
        // Language: an icon button with no label.
        method_37063(class_4185.method_46430(class_2561.method_43473(), b -> {})
                .method_46434(x - 24, y + 72, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.options", "Options..."), b -> {})
                .method_46434(x, y + 72, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.quit", "Quit Game"), b -> field_22787.method_1592())
                .method_46434(x + 102, y + 72, 98, 20).method_46431());
        String copyright = "Copyright Mojang AB. Do not distribute!";
        int cw = field_22793.method_1727(copyright);
        method_37063(new Label(field_22789 - cw - 2, field_22790 - 10, cw, 10, class_2561.method_43470(copyright)));
    }

    // A line of text in the corner: a widget, but not a button.
    private static final class Label extends class_339 {
        Label(int x, int y, int width, int height, class_2561 message) {
            super(x, y, width, height, message);
        }

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            drawMessage(ctx);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean closesOnEscape() { return false; }
}

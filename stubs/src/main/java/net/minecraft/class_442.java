// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The title screen: a column of menu buttons. Only Quit acts here; there are no worlds or
// servers to pick.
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
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.options", "Options..."), b -> {})
                .method_46434(x, y + 72, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.quit", "Quit Game"), b -> field_22787.method_1592())
                .method_46434(x + 102, y + 72, 98, 20).method_46431());
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean closesOnEscape() { return false; }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The pause menu. Back to Game closes it; the other entries have nothing to open here.
public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_48322("menu.game", "Game Menu"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) return;
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.returnToGame", "Back to Game"), b -> method_25419())
                .method_46434(x, y, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("gui.advancements", "Advancements"), b -> {})
                .method_46434(x, y + 24, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("gui.stats", "Statistics"), b -> {})
                .method_46434(x + 106, y + 24, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.options", "Options..."), b -> {})
                .method_46434(x, y + 96, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.disconnect", "Disconnect"), b -> {})
                .method_46434(x, y + 120, 204, 20).method_46431());
    }
}

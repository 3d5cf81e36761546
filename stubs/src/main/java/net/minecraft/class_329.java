// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The in-game HUD; here it holds the chat and names the status effect icons.
public class class_329 {
    private final class_338 chat = new class_338();

    public class_338 method_1743() {
        return chat;
    }

    // The GUI sprite of a status effect: mob_effect/<effect path> in the effect's namespace.
    public static class_2960 method_71644(class_6880<?> effect) {
        return effect.method_40230()
                .map(key -> class_2960.method_60655(key.method_29177().method_12836(), "mob_effect/" + key.method_29177().method_12832()))
                .orElse(class_2960.method_60656("missingno"));
    }
}

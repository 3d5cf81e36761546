// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/**
 * The game's render layers, each a distinct layer named after its factory. Fixed layers are
 * shared; textured ones are made per call.
 */
public final class class_12249 {
    private static final class_1921 L76005 = class_1921.method_75940("method_76005", null);
    private static final class_1921 L76015 = class_1921.method_75940("method_76015", null);
    private static final class_1921 L76019 = class_1921.method_75940("method_76019", null);
    private static final class_1921 L76023 = class_1921.method_75940("method_76023", null);

    private static class_1921 textured(String kind, class_2960 texture) {
        return class_1921.method_75940(kind + "[" + texture + "]", null);
    }

    public static class_1921 method_76005() {
        return L76005;
    }

    public static class_1921 method_76015() {
        return L76015;
    }

    public static class_1921 method_76019() {
        return L76019;
    }

    public static class_1921 method_76023() {
        return L76023;
    }

    public static class_1921 method_75994(class_2960 texture) {
        return textured("method_75994", texture);
    }

    public static class_1921 method_75998(class_2960 texture) {
        return textured("method_75998", texture);
    }

    public static class_1921 method_76000(class_2960 texture) {
        return textured("method_76000", texture);
    }
}

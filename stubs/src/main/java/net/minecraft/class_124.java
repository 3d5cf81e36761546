// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Chat formatting colours; each carries its RGB colour.
public enum class_124 {
    field_1060(0x55FF55),
    field_1054(0xFFFF55),
    field_1065(0xFFAA00),
    field_1061(0xFF5555),
    field_1080(0xAAAAAA),
    field_1068(0xFFFFFF),
    field_1076(0xFF55FF),
    field_1075(0x55FFFF),
    field_1063(0x555555);

    private final int rgb;

    class_124(int rgb) {
        this.rgb = rgb;
    }

    int rgb() { return rgb; }
}

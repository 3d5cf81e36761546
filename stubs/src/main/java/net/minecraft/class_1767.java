// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Dye colours. */
public enum class_1767 {
    field_7952(0xF9FFFE);

    private final int entityColor;

    class_1767(int entityColor) {
        this.entityColor = entityColor;
    }

    /** ARGB colour used to tint entities and banners. */
    public int method_7787() {
        return 0xFF000000 | entityColor;
    }
}

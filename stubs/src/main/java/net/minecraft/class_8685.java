// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A player's skin textures: body, cape and elytra (null when none) and the arm model. */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627,
                         class_12079.class_12081 comp_1628, class_8685.Model comp_1629) {
    public static class_8685 method_74884(class_12079.class_12081 body, class_12079.class_12081 cape,
                                          class_12079.class_12081 elytra, Model model) {
        return new class_8685(body, cape, elytra, model);
    }

    /** Arm model. */
    public enum Model {
        WIDE,
        SLIM
    }
}

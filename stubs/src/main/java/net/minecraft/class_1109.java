// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sound played without a position (UI sounds). */
public class class_1109 implements class_1113 {
    private final class_2960 id;

    public class_1109(class_2960 id) {
        this.id = id;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound.comp_3319());
    }

    /** At full volume, at the pitch. */
    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
        return new class_1109(sound.comp_349().comp_3319());
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }
}

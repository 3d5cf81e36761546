// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sound played from an entity. */
public class class_2765 {
    private final class_6880<class_3414> sound;

    public class_2765(class_6880<class_3414> sound) {
        this.sound = sound;
    }

    public class_6880<class_3414> method_11882() {
        return sound;
    }
}

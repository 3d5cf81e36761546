// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A sound played from an entity. */
public class class_2765 {
    private final class_6880<class_3414> sound;
    private final int entityId;

    public class_2765(class_6880<class_3414> sound, int entityId) {
        this.sound = sound;
        this.entityId = entityId;
    }

    public class_6880<class_3414> method_11882() {
        return sound;
    }

    public int entityId() {
        return entityId;
    }
}

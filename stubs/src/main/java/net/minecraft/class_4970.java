// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Base of blocks: holds the settings a block was made with. */
public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    /** Block settings; each call returns this object, keeping only what is read back. */
    public static class class_2251 {
        boolean collidable = true;
        float resistance;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_31710(class_3620 color) {
            return this;
        }

        public class_2251 method_22488() {
            return this;
        }

        public class_2251 method_9632(float strength) {
            this.resistance = Math.max(0.0f, strength);
            return this;
        }

        /** No particles when broken. */
        public class_2251 method_42327() {
            return this;
        }

        /** Not pushed by pistons. */
        public class_2251 method_51371() {
            return this;
        }

        public class_2251 method_9626(class_2498 sounds) {
            return this;
        }

        public class_2251 method_63500(class_5321<class_2248> key) {
            return this;
        }
    }
}

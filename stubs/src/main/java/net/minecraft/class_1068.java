// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.UUID;

/** Default skins: one body texture, the arm model picked from the UUID. */
public class class_1068 {
    private static final Texture DEFAULT_BODY = new Texture(class_2960.method_60656("textures/entity/player/default.png"));
    private static final class_8685 WIDE = new class_8685(DEFAULT_BODY, null, null, class_8685.Model.WIDE);
    private static final class_8685 SLIM = new class_8685(DEFAULT_BODY, null, null, class_8685.Model.SLIM);

    public static class_8685 method_62620() {
        return WIDE;
    }

    public static class_8685 method_4648(UUID uuid) {
        return (uuid.hashCode() & 1) == 0 ? WIDE : SLIM;
    }

    /** A texture that is its own asset id. */
    private record Texture(class_2960 id) implements class_12079.class_12081 {
        @Override
        public class_2960 comp_3626() {
            return id;
        }

        @Override
        public class_2960 comp_3627() {
            return id;
        }
    }
}

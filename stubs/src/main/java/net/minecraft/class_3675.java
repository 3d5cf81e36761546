// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keyboard and mouse keys. Polling answers from the keys the host holds down. */
public class class_3675 {
    /** No key (code -1). */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    private static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();

    /** Host: a keyboard key goes down; bindings on it are pressed too. */
    public static void press(int code) {
        PRESSED.add(code);
        class_304.onKey(new class_306(class_307.field_1668, code), true);
    }

    /** Host: a keyboard key comes up. */
    public static void release(int code) {
        PRESSED.remove(code);
        class_304.onKey(new class_306(class_307.field_1668, code), false);
    }

    /** Whether the keyboard key is held; there is one window, so it is not looked at. */
    public static boolean method_15987(class_1041 window, int code) {
        return PRESSED.contains(code);
    }

    /** The key named by a translation key as {@link class_306#translationKey()} writes it; unknown names give no key. */
    public static class_306 method_15981(String translationKey) {
        for (class_307 type : class_307.values()) {
            String prefix = type.prefix + ".";
            if (translationKey != null && translationKey.startsWith(prefix)) {
                try {
                    return new class_306(type, Integer.parseInt(translationKey.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    return field_16237;
                }
            }
        }
        return field_16237;
    }

    /** A key: its input type and code. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        public class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public int method_1444() {
            return code;
        }

        public class_307 method_1442() {
            return type;
        }

        /** Translation key, "key.keyboard.N" or "key.mouse.N"; the no-key one is "key.keyboard.unknown". */
        public String translationKey() {
            return code == -1 ? type.prefix + ".unknown" : type.prefix + "." + code;
        }

        /** Shown name: the character for printable keys, else the code. */
        public class_2561 displayName() {
            if (code == -1) return class_2561.method_43470("Not bound");
            if (type == class_307.field_1672) return class_2561.method_43470("Button " + (code + 1));
            if (code > 32 && code < 97) return class_2561.method_43470(String.valueOf((char) code));
            return class_2561.method_43470(code == 32 ? "Space" : "Key " + code);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 k && k.type == type && k.code == code;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, code);
        }

        @Override
        public String toString() {
            return translationKey();
        }
    }

    /** Input types. */
    public enum class_307 {
        field_1668("key.keyboard"),
        field_1672("key.mouse");

        final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }
    }
}

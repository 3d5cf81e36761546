// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Translatable content: a key, an optional fallback and the format arguments.
public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String method_11022() { return key; }

    public String method_48323() { return fallback; }

    public Object[] method_11023() { return args; }

    // The translation when one is known, else the fallback, else the key.
    @Override
    public String text() {
        String pattern = class_1074.translations.get(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        return class_1074.format(pattern, args);
    }
}

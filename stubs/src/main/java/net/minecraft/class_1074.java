// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Translation lookup. The host fills the table (e.g. from the mods' lang files); a missing key
// translates to itself.
public class class_1074 {
    public static final Map<String, String> translations = new ConcurrentHashMap<>();

    public static String method_4662(String key, Object... args) {
        String pattern = translations.get(key);
        return pattern == null ? key : format(pattern, args);
    }

    static String format(String pattern, Object[] args) {
        if (args == null || args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        try {
            return String.format(Locale.ROOT, pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}

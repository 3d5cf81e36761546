package dev.weldera.aurora.util;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_7417;
import net.minecraft.class_8828;

public final class TextReplacer {

    private TextReplacer() {
    }

    public static class_2561 replace(class_2561 text, String from, String to) {
        if (text == null || from == null || from.isEmpty()) {
            return text;
        }
        class_5250 out = rebuildContent(text, from, to);
        out = out.method_10862(text.method_10866());
        for (class_2561 sibling : text.method_10855()) {
            out.method_10852(replace(sibling, from, to));
        }
        return out;
    }

    private static class_5250 rebuildContent(class_2561 text, String from, String to) {
        class_7417 content = text.method_10851();
        if (content instanceof class_8828 plain) {
            String s = plain.comp_737();
            if (s.contains(from)) {
                return class_2561.method_43470(Names.replaceWhole(s, from, to));
            }
            return class_5250.method_43477(content);
        }
        if (content instanceof class_2588 translatable) {
            Object[] args = translatable.method_11023();
            boolean changed = false;
            Object[] newArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof class_2561 a) {
                    newArgs[i] = replace(a, from, to);
                    changed = true;
                } else if (arg instanceof String s && s.contains(from)) {
                    newArgs[i] = Names.replaceWhole(s, from, to);
                    changed = true;
                } else {
                    newArgs[i] = arg;
                }
            }
            if (changed) {
                String fallback = translatable.method_48323();
                return fallback != null
                        ? class_2561.method_48322(translatable.method_11022(), fallback, newArgs)
                        : class_2561.method_43469(translatable.method_11022(), newArgs);
            }
            return class_5250.method_43477(content);
        }
        // Any other content type is copied unchanged.
        return class_5250.method_43477(content);
    }
}

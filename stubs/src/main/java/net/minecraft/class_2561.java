// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;

// A text node: its content, its style and the texts appended after it.
public interface class_2561 {
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    // The plain characters of this node and then of its siblings, depth first.
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().text());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    // A deep copy that can be changed without touching this text.
    default class_5250 method_27661() {
        class_5250 copy = class_5250.method_43477(method_10851()).method_10862(method_10866());
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling.method_27661());
        return copy;
    }

    static class_5250 method_43470(String text) {
        return class_5250.method_43477(new class_8828.Literal(text));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.method_43477(new class_2588(key, null, args));
    }

    static class_5250 method_48322(String key, String fallback, Object... args) {
        return class_5250.method_43477(new class_2588(key, fallback, args));
    }

    // An inline object (e.g. an atlas sprite); it has no characters of its own.
    static class_5250 method_74062(class_11723 object) {
        return class_5250.method_43477(() -> "");
    }
}

// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Measures text at a fixed advance per character; nothing is drawn.
public class class_327 {
    // Advance of every character, in GUI pixels.
    public static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    // The longest prefix that fits in maxWidth.
    public String method_27523(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    // Word-wraps the text into lines no wider than maxWidth; a word longer than a line is split.
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.codePointCount(0, word.length()) > fit) {
                    if (line.length() > 0) { add(lines, line.toString()); line.setLength(0); }
                    int cut = word.offsetByCodePoints(0, fit);
                    add(lines, word.substring(0, cut));
                    word = word.substring(cut);
                }
                int need = line.length() == 0 ? word.codePointCount(0, word.length())
                        : line.codePointCount(0, line.length()) + 1 + word.codePointCount(0, word.length());
                if (need > fit && line.length() > 0) { add(lines, line.toString()); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<class_5481> lines, String s) {
        lines.add(() -> s);
    }

    // How text is layered in the world; only passed through here.
    public enum class_6415 {
    }
}

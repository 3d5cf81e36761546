package dev.weldera.aurora.util;

/** Player-name text helpers. */
public final class Names {
    private Names() {}

    /**
     * Replaces {@code from} with {@code to} wherever it stands as a whole name, that is not next to
     * a letter, digit or underscore: "Steve" becomes the spoof in "Steve joined", not in "Steve2".
     */
    public static String replaceWhole(String text, String from, String to) {
        if (text == null || from == null || from.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int at;
        while ((at = text.indexOf(from, i)) >= 0) {
            int end = at + from.length();
            boolean whole = (at == 0 || !nameChar(text.charAt(at - 1)))
                    && (end == text.length() || !nameChar(text.charAt(end)));
            if (whole) {
                out.append(text, i, at).append(to);
                i = end;
            } else {
                // Step one char only, so a whole match overlapping this one is still found.
                out.append(text, i, at + 1);
                i = at + 1;
            }
        }
        return out.append(text, i, text.length()).toString();
    }

    private static boolean nameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}

package dev.weldera.aurora.chat;

import dev.weldera.aurora.gui.Round;
import dev.weldera.aurora.gui.Theme;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The live <code>:shortcode</code> autocomplete popup for a text input. Callers feed it the current text and caret; this class owns no
 * {@code Screen}.
 *
 * <p>A candidate opens only when the text right before the caret is a <code>:prefix</code> made of letters, digits or underscores, with no
 * whitespace between the colon and the caret.
 */
public final class EmojiSuggest {
  private EmojiSuggest() {}

  private static List<String> matches = List.of();
  private static int index;
  private static int start = -1;
  private static int end = -1;
  private static int caret;
  private static String dismissed;

  /** Whether the popup is currently open. */
  public static boolean open() { return !matches.isEmpty(); }

  /** The caret position after the most recent {@link #complete}. */
  public static int caret() { return caret; }

  /** Close the popup and forget the anchor. */
  public static void close() {
    matches = List.of();
    index = 0;
    start = -1;
    end = -1;
    dismissed = null;
  }

  /** Close the popup for this exact shortcode anchor until the anchor changes. */
  public static void dismiss() {
    dismissed = key();
    matches = List.of();
    index = 0;
  }

  /** Move the highlight by a delta (-1 up, +1 down), wrapping. */
  public static void move(int by) {
    if (matches.isEmpty()) return;
    int n = matches.size();
    // The double modulo keeps the result non-negative. For example, index 0, by -1, n 5: -1 % 5 =
    // -1, then (-1 + 5) % 5 = 4.
    index = ((index + by) % n + n) % n;
  }

  private static String key() {
    // A dismissal holds only while both the colon position and the caret stay put. Typing one more
    // character changes end and reopens the popup.
    return start < 0 ? null : start + ":" + end;
  }

  /** Re-derive the candidate list from the text and caret. Closes when there is no live trigger. */
  public static void update(String text, int cursor) {
    if (text == null || cursor < 0 || cursor > text.length()) {
      close();
      return;
    }
    int open = -1;
    // Scans back from the caret. Whitespace ends the search, so in "a :b c" with the caret after
    // "c" there is no trigger.
    for (int i = cursor - 1; i >= 0; i--) {
      char c = text.charAt(i);
      if (c == ':') {
        open = i;
        break;
      }
      if (Character.isWhitespace(c)) break;
    }
    if (open < 0) {
      close();
      return;
    }
    String prefix = text.substring(open + 1, cursor);
    if (prefix.isEmpty()) {
      close();
      return;
    }
    if (!prefix.chars().allMatch(ch -> Character.isLetterOrDigit(ch) || ch == '_')) {
      close();
      return;
    }
    start = open;
    end = cursor;
    String k = key();
    // The anchor stays recorded, so complete() still sees start, but the empty list keeps it from
    // acting.
    if (k != null && k.equals(dismissed)) {
      matches = List.of();
      return;
    }
    dismissed = null;
    List<String> found = Emoji.matching(prefix);
    if (found.isEmpty()) {
      matches = List.of();
      return;
    }
    // The highlight resets only when the candidate list changes, so re-running update on the same
    // text keeps the selection.
    if (!found.equals(matches)) index = 0;
    matches = found;
  }

  /**
   * Replace the open trigger at the caret with the highlighted emoji.
   *
   * @return the new text, or {@code null} when the popup is closed or the caret is stale.
   */
  public static String complete(String text, int cursor) {
    if (matches.isEmpty() || start < 0 || text == null) return null;
    if (cursor > text.length() || cursor <= start) return null;
    String pick = matches.get(Math.min(index, matches.size() - 1));
    String head = text.substring(0, start);
    // Text from the colon up to the caret is replaced, and anything after the caret is kept. For
    // example, "hi :sm", start 3, cursor 6, pick "smile": head "hi ", two inserted chars, caret 5.
    String tail = text.substring(Math.min(cursor, text.length()));
    String inserted = Emoji.charsOf(pick);
    caret = head.length() + inserted.length();
    return head + inserted + tail;
  }

  /** Draw the popup near the bottom of the screen. No-op while closed. */
  public static void render(class_332 ctx, int screenH) {
    if (matches.isEmpty()) return;
    class_310 mc = class_310.method_1551();
    if (mc == null) return;
    class_327 tr = mc.field_1772;

    int h = 14;
    // For example, screenH 240 gives y = 240 - 14 - 14 - 2 = 210.
    int y = screenH - 14 - h - 2;
    int x = 2;
    int pad = 4;
    int gap = 6;

    int w = pad;
    // Each item is its name width plus 10 for the emoji glyph, plus the gap to the next item.
    for (String m : matches) w += tr.method_1727(m) + 10 + gap;
    // Drops the trailing gap, adds right padding, and clamps to the scaled screen width minus 4.
    w = Math.min(w - gap + pad, mc.method_22683().method_4486() - 4);

    Round.rect(ctx, x, y, w, h, 4, Theme.alpha(0xFF000000, 190));
    Round.framed(ctx, x, y, w, h, 4, 0, Theme.alpha(0xFFB794F6, 90));

    int cx = x + pad;
    for (int i = 0; i < matches.size(); i++) {
      String name = matches.get(i);
      int itemW = tr.method_1727(name) + 10;
      // Once an item would overflow, "+N" shows how many candidates remain undrawn, counting this
      // one.
      if (cx + itemW > x + w - pad) {
        String more = "+" + (matches.size() - i);
        ctx.method_51433(tr, more, x + w - pad - tr.method_1727(more), y + 3, Theme.alpha(0xFF8A90A6, 200), false);
        break;
      }
      boolean on = i == index;
      if (on) Round.rect(ctx, cx - 2, y + 2, itemW + 2, h - 4, 3, Theme.alpha(0xFFB794F6, 70));
      ctx.method_51433(tr, Emoji.charsOf(name), cx, y + 3, 0xFFFFFFFF, false);
      ctx.method_51433(tr, name, cx + 10, y + 3, on ? 0xFFEDEFF7 : Theme.alpha(0xFF8A90A6, 210), false);
      cx += itemW + gap;
    }
  }
}

/*
 * Turns a flat table of shortcode and hex code point pairs into an immutable list of name and
 * character entries, plus a name lookup built from that list. Lookups lowercase their input, and
 * matching ranks names that start with a prefix ahead of names that only contain it.
 */
package dev.weldera.aurora.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Emoji shortcodes mapped to the characters of their code points.
 */
public final class Emoji {
  private Emoji() {}

  /** Flat (name, codepoint) pairs. */
  private static final String[] DATA = {
      "smile", "1F642", "grin", "1F600", "joy", "1F602", "wink", "1F609", "cool", "1F60E",
      "sad", "1F641", "cry", "1F622", "sob", "1F62D", "angry", "1F620", "rage", "1F621",
      "think", "1F914", "shock", "1F62E", "sleep", "1F634", "love", "1F60D", "tongue", "1F61B",
      "neutral", "1F610", "sweat", "1F605", "nerd", "1F913", "party", "1F973", "pleading", "1F97A",
      "devil", "1F608", "angel", "1F607", "clown", "1F921", "skull", "1F480", "ghost", "1F47B",
      "alien", "1F47D", "robot", "1F916", "brain", "1F9E0", "eyes", "1F440", "bone", "1F9B4",
      "thumbsup", "1F44D", "thumbsdown", "1F44E", "ok", "1F44C", "wave", "1F44B", "clap", "1F44F",
      "pray", "1F64F", "muscle", "1F4AA", "point", "1F449", "fist", "1F44A", "handshake", "1F91D",
      "heart", "2764", "brokenheart", "1F494", "sparklingheart", "1F496", "fire", "1F525", "star", "2B50",
      "sparkles", "2728", "boom", "1F4A5", "zap", "26A1", "snow", "2744", "sun", "2600",
      "moon", "1F319", "cloud", "2601", "rainbow", "1F308", "droplet", "1F4A7", "sword", "2694",
      "shield", "1F6E1", "bow", "1F3F9", "bomb", "1F4A3", "gem", "1F48E", "crown", "1F451",
      "trophy", "1F3C6", "medal", "1F3C5", "target", "1F3AF", "dice", "1F3B2", "crystalball", "1F52E",
      "check", "2705", "cross", "274C", "warning", "26A0", "question", "2753", "exclaim", "2757",
      "info", "2139", "plus", "2795", "minus", "2796", "up", "2B06", "down", "2B07",
      "left", "2B05", "right", "27A1", "recycle", "267B", "infinity", "267E", "key", "1F511",
      "lock", "1F512", "unlock", "1F513", "bell", "1F514", "gift", "1F381", "cake", "1F382",
      "pizza", "1F355", "apple", "1F34E", "coffee", "2615", "beer", "1F37A", "hourglass", "231B",
      "clock", "1F550", "hammer", "1F528", "wrench", "1F527", "gear", "2699", "magnet", "1F9F2",
      "search", "1F50D", "bulb", "1F4A1", "battery", "1F50B", "computer", "1F4BB", "phone", "1F4F1",
      "mail", "2709", "book", "1F4D6", "pencil", "270F", "scissors", "2702", "paperclip", "1F4CE",
      "chart", "1F4C8", "money", "1F4B0", "dollar", "1F4B5", "rocket", "1F680", "flag", "1F6A9",
      "finish", "1F3C1", "cat", "1F431", "dog", "1F436", "fox", "1F98A", "bear", "1F43B",
      "panda", "1F43C", "frog", "1F438", "monkey", "1F435", "pig", "1F437", "cow", "1F42E",
      "chicken", "1F414", "penguin", "1F427", "bird", "1F426", "fish", "1F41F", "whale", "1F433",
      "dragon", "1F409", "snake", "1F40D", "spider", "1F577", "bee", "1F41D", "butterfly", "1F98B", "unicorn", "1F984",
      "music", "1F3B5", "notes", "1F3B6", "guitar", "1F3B8", "headphones", "1F3A7", "mic", "1F3A4", "speaker", "1F50A",
      "mute", "1F507"
  };

  /** One emoji: shortcode and its characters. */
  public static record Entry(String name, String chars) {}

  /** Every emoji, in table order. */
  public static final List<Entry> ALL = build();
  /**
   * Must stay below ALL: static fields initialize in textual order, and index() reads ALL, which
   * would still be null if this line came first.
   */
  private static final Map<String, String> BY_NAME = index();

  private static List<Entry> build() {
    List<Entry> out = new ArrayList<>(DATA.length / 2);
    // The i + 1 bound drops a trailing name that has no code point instead of reading past the end
    // of the array.
    for (int i = 0; i + 1 < DATA.length; i += 2) {
      // The hex is parsed with radix 16, and Character.toChars yields two chars above 0xFFFF, so
      // "2764" gives a one-char string while "1F642" gives a surrogate pair; a malformed hex
      // string would throw during class initialization.
      out.add(new Entry(DATA[i], new String(Character.toChars(Integer.parseInt(DATA[i + 1], 16)))));
    }
    return List.copyOf(out);
  }

  private static Map<String, String> index() {
    // Filling a map first lets a repeated name overwrite the earlier one, so Map.copyOf never sees
    // duplicate keys.
    Map<String, String> m = new LinkedHashMap<>();
    for (Entry e : ALL) m.put(e.name(), e.chars());
    return Map.copyOf(m);
  }

  /** The characters for a shortcode, or empty when unknown. */
  public static String charsOf(String name) {
    // Null gives the same result as an unknown name.
    if (name == null) return "";
    // Table names are lowercase, so "SMILE" and "smile" resolve alike; Locale.ROOT keeps the case
    // mapping independent of the default locale.
    return BY_NAME.getOrDefault(name.toLowerCase(Locale.ROOT), "");
  }

  /** Whether the shortcode is known. */
  public static boolean exists(String name) {
    return !charsOf(name).isEmpty();
  }

  /** Shortcodes starting with the prefix first, then any containing it, stable within each group. */
  public static List<String> matching(String prefix) {
    // A null or empty prefix matches every name, since every string starts with "", so the whole
    // table comes back in order.
    String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
    List<String> starts = new ArrayList<>();
    List<String> holds = new ArrayList<>();
    for (Entry e : ALL) {
      // The else keeps a name out of the second group once it is in the first; for "un" the result
      // is unlock, unicorn, then sun.
      if (e.name().startsWith(p)) starts.add(e.name());
      else if (e.name().contains(p)) holds.add(e.name());
    }
    starts.addAll(holds);
    // Each call builds and returns a new mutable list.
    return starts;
  }
}

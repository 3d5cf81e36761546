package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.chat.Emoji;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.gui.ToggleDisplay;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.util.KeyUtil;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_640;

/**
 * Chat additions: a sender's tier tag, Aurora badge and chat tags in front of
 * messages (via {@link #decorate}), a ping when someone says your in-game name,
 * and a key to hide chat from the screen.
 */
public final class ChatModule extends dev.weldera.aurora.module.Module {
	private static ChatModule instance;
	public static ChatModule get() { return instance; }

	private boolean hidden;

	/** Whether chat is currently hidden; always false while the module is off. */
	public static boolean chatHidden() {
		ChatModule m = instance;
		return m != null && m.isEnabled() && m.hidden;
	}

	public ChatModule() {
		super("Chat", "Marks in chat, and a key to hide it", Category.MISC, false);
		instance = this;
	}

	private final BooleanSetting badge = new BooleanSetting("Aurora badge", true);
	private final BooleanSetting chatTags = new BooleanSetting("Chat tags", true);
	private final BooleanSetting tiers = new BooleanSetting("Tier tags", false);
	private final BooleanSetting mentionPing = new BooleanSetting("Mention ping", true);
	private final KeybindSetting hideKey = new KeybindSetting("Hide chat", -1);

	{ addSettings(badge, chatTags, tiers, mentionPing, hideKey); }

	/** Edge detector for the hide key, polled each client tick. */
	private boolean hideWasDown;

	@Override
	public void onDisable() {
		// Chat comes back when the module is switched off.
		hidden = false;
	}

	@Override
	public void onTick() {
		int key = hideKey.getKey();
		// -1 means unbound; hideWasDown is not updated then.
		if (key == -1) {
			return;
		}
		boolean down = KeyUtil.isKeyPressedInGame(key);
		// Toggles once per press, not on every tick the key is held.
		if (down && !hideWasDown) {
			hidden = !hidden;
			ToggleDisplay.push("Chat", !hidden);
		}
		hideWasDown = down;
	}

	/** Characters that may end the sender header of a chat line. */
	private static final char[] SEPARATORS = {':', '>', '»', '▶'};

	private static int headerEnd(String plain) {
		int best = -1;
		for (char sep : SEPARATORS) {
			int at = plain.indexOf(sep);
			// The earliest separator wins: in "<Steve> a: b" the header is "<Steve".
			if (at >= 0 && (best < 0 || at < best)) best = at;
		}
		return best;
	}

	/** The tab-list entry whose name occurs last in the chat line's sender header. */
	private static class_640 senderOf(class_310 mc, String plain) {
		int end = headerEnd(plain);
		// No separator, or one at index 0, means there is no header to search.
		if (end <= 0) return null;
		String header = plain.substring(0, end);
		class_640 best = null;
		int bestAt = -1;
		for (class_640 entry : mc.method_1562().method_2880()) {
			String name = entry.method_2966().name();
			if (name == null || name.isEmpty()) continue;
			// The name ending latest in the header wins, so "[Alex] Steve: hi" resolves to Steve. A
			// name that ends another name, such as "eve" inside "Steve", loses to the longer name.
			int at = header.lastIndexOf(name);
			int bestEnd = best == null ? -1 : bestAt + best.method_2966().name().length();
			if (at >= 0 && (at + name.length() > bestEnd
					|| (at + name.length() == bestEnd && at < bestAt))) {
				bestAt = at;
				best = entry;
			}
		}
		return best;
	}

	/** Prefixes a chat message with the sender's marks. Returns the message unchanged
	 *  when the sender can't be found or there is nothing to add. */
	public class_2561 decorate(class_2561 message) {
		if (!isEnabled() || message == null) return message;               // when off: no badge
		// With all three marks off, the sender lookup is skipped.
		if (!badge.getValue() && !tiers.getValue() && !chatTags.getValue()) return message;
		class_310 mc = class_310.method_1551();
		if (mc.method_1562() == null) return message;
		String plain = message.getString();
		if (plain.isEmpty()) return message;
		// Match the sender against the tab list instead of carving on a separator.
		class_640 sender = senderOf(mc, plain);
		if (sender == null) return message;
		UUID id = sender.method_2966().id();

		// Build the marker segment: badge · tier · chat tags, space-separated.
		class_2561 mark = null;
		if (tiers.getValue()) {
			TierTaggerModule tt = TierTaggerModule.get();
			if (tt != null) mark = tt.segmentFor(id, sender.method_2966().name());
		}
		if (badge.getValue()) {
			class_2561 b = NameplatesModule.badgeFor(id);
			if (b != null) {
				// The badge goes in front of the tier segment and chat tags go after, giving
				// badge, tier, tags.
				mark = mark == null ? b : class_2561.method_43473()
					.method_10852(b).method_10852(class_2561.method_43470(" ")).method_10852(mark);
			}
		}
		if (chatTags.getValue()) {
			String tagChars = Emoji.charsOf(
				Cosmetics.chatTagFor(id,
					mc.field_1724 != null && id.equals(mc.field_1724.method_5667())));
			if (!tagChars.isEmpty()) {
				class_2561 tag =
					class_2561.method_43470(tagChars);
				mark = mark == null ? tag : class_2561.method_43473()
					.method_10852(mark).method_10852(class_2561.method_43470(" ")).method_10852(tag);
			}
		}
		if (mark == null) return message;

		return class_2561.method_43473()
			.method_10852(mark).method_10852(class_2561.method_43470(" "))
			.method_10852(message.method_27661());
	}

	/** Plays a ping when a chat line mentions your in-game name. */
	public void checkMention(class_2561 message) {
		if (!isEnabled() || !mentionPing.getValue() || message == null) return;
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;
		String self = mc.field_1724.method_7334().name();   // the account name
		if (self == null || self.isEmpty()) return;
		String plain = message.getString();
		if (plain.isEmpty()) return;
		// Locale.ROOT keeps lowercasing independent of the default locale, such as Turkish dotted
		// and dotless i.
		int at = plain.toLowerCase(Locale.ROOT)
			.indexOf(self.toLowerCase(Locale.ROOT));
		if (at < 0) return;
		// Your own name at the very start of the line is most likely you speaking.
		if (at <= 1) return;
		mc.method_1483().method_4873(class_1109.method_47978(class_3417.field_14793, 1.6F));
	}
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.StringSetting;

import net.minecraft.class_1657;

/**
 * After a kill you were in combat for and in range of (or a system message
 * containing the trigger phrase), waits a few ticks and sends the configured
 * text as a chat message, or as a command when it starts with "/".
 */
public final class AutoTextModule extends dev.weldera.aurora.module.Module {
	private static AutoTextModule instance;
	public static AutoTextModule get() { return instance; }
	public AutoTextModule() { super("Auto Text", "Chat message on kill", Category.PLAYER, false); instance = this; }

	@Override
	public void onDisable() { pending = -1; }

	public void onCombat() {
		if (isEnabled()) lastCombat = System.currentTimeMillis();
	}

	private static final long COMBAT_WINDOW_MS = 4000;

	private final StringSetting text = new StringSetting("Text", "gg", 100);
	private final NumberSetting delay = new NumberSetting("Delay (ticks)", 0, 60, 5, 1);
	private final NumberSetting range = new NumberSetting("Kill Range", 4, 50, 24, 1);
	private final StringSetting trigger = new StringSetting("Chat Trigger", "", 64);

	{ addSettings(text, delay, range, trigger); }

	private int pending = -1;
	private long lastCombat;
	private long lastSent;
	private static final long COOLDOWN_MS = 3000;

	@Override
	public void onTick() {
		if (pending < 0) return;
		// pending counts ticks down: -1 is idle, and 0 sends on this tick. A delay of 5 sends on
		// the sixth tick after queueing.
		if (pending == 0) { send(text.getValue()); pending = -1; }
		else pending--;
	}

	/** A player you were involved in combat with just died nearby. */
	public void onPlayerDeath(class_1657 victim) {
		// While a message is queued, further deaths are ignored, so only one message is in flight.
		if (!isEnabled() || pending >= 0 || mc.field_1724 == null) return;
		if (victim == mc.field_1724) return;                                   // my own death is not a kill
		long now = System.currentTimeMillis();
		// A death only counts if onCombat ran within the last 4 s.
		if (now - lastCombat > COMBAT_WINDOW_MS) return;
		if (mc.field_1724.method_5739(victim) > range.getValueFloat()) return;
		if (now - lastSent < COOLDOWN_MS) return;
		queueSend(now);
	}

	/** A system chat line matched the configured trigger phrase. */
	public void onSystemMessage(String plain) {
		if (!isEnabled() || pending >= 0 || plain == null || plain.isEmpty()) return;
		String trig = trigger.getValue().trim();
		// Case-insensitive substring match; a blank trigger turns this path off.
		if (trig.isEmpty() || !plain.toLowerCase().contains(trig.toLowerCase())) return;
		long now = System.currentTimeMillis();
		if (now - lastSent < COOLDOWN_MS) return;
		queueSend(now);
	}

	private void queueSend(long now) {
		// The cooldown runs from queueing, not sending, and both triggers share it.
		lastSent = now;
		pending = Math.max(0, (int) delay.getValue());
	}

	private void send(String msg) {
		// Blank text sends nothing.
		if (msg == null || msg.isBlank() || mc.method_1562() == null || mc.field_1724 == null) return;
		// The leading "/" is removed before the text goes to method_45730.
		if (msg.startsWith("/")) mc.method_1562().method_45730(msg.substring(1));
		else mc.method_1562().method_45729(msg);
	}
}

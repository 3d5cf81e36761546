/*
 * Holds the on/off switches for hiding arrows, fire, potion swirls, sprint dust and hands, for
 * removing the swing, and for the old crystal look, and exposes each one as a query. Each query
 * returns true only when both the module and its own setting are on. Turning the module off
 * therefore disables every effect while the settings keep their values.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;

/**
 * Hides stuff that crowds the view.
 */
public final class CleanViewModule extends dev.weldera.aurora.module.Module {
	/**
	 * Set by the constructor; get() and oldCrystals() see null until then.
	 */
	private static CleanViewModule instance;
	public static CleanViewModule get() { return instance; }

	private final BooleanSetting hideArrows = new BooleanSetting("Hide Stuck Arrows", true);
	private final BooleanSetting hideFire = new BooleanSetting("Hide Fire Overlay", true);
	private final BooleanSetting hidePotionSwirl = new BooleanSetting("Hide Potion Swirls", false);
	private final BooleanSetting hideSprintDust = new BooleanSetting("Hide Sprint Dust", false);
	private final BooleanSetting hideHands = new BooleanSetting("Hide Own Hands", false);
	private final BooleanSetting noSwing = new BooleanSetting("No Swing Animation", false);
	/**
	 * Unlike the other settings, this one is also exposed through a static, null-checked query, so
	 * it can be read without a module reference.
	 */
	private final BooleanSetting oldCrystals = new BooleanSetting("Old Crystals", false);

	{ addSettings(hideArrows, hideFire, hidePotionSwirl, hideSprintDust, hideHands, noSwing, oldCrystals); }

	public CleanViewModule() {
		super("Clean View", "Remove screen clutter", Category.PLAYER, false);
		instance = this;
	}

	/**
	 * Each accessor checks isEnabled first, so every one returns false while the module is off.
	 */
	public boolean hideArrows() { return isEnabled() && hideArrows.getValue(); }
	public boolean hideFire() { return isEnabled() && hideFire.getValue(); }
	public boolean hidePotionSwirl() { return isEnabled() && hidePotionSwirl.getValue(); }
	public boolean hideSprintDust() { return isEnabled() && hideSprintDust.getValue(); }
	public boolean hideHands() { return isEnabled() && hideHands.getValue(); }
	public boolean noSwing() { return isEnabled() && noSwing.getValue(); }
	/** Whether the old crystal look is on; false while the module is off. */
	public static boolean oldCrystals() { CleanViewModule m = instance; return m != null && m.isEnabled() && m.oldCrystals.getValue(); }
}

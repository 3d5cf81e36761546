/*
 * Draws the player's equipped pieces from collect() at a draggable position, either as icon cells
 * with text (Numbers, Percentage) or as stacked bars (Bars). onHudRender first measures the block
 * from the item count and style. On first draw it centres the block near the bottom of the screen,
 * then hands drawing to drawClassic or drawBar and stores the drawn rectangle in lastBounds, which
 * getLastBounds returns. onHudRender resets iconSlot to zero each frame so that glintless gives
 * each drawn piece its own cache slot. The position is saved and loaded through writeExtra and
 * readExtra only once placed is set.
 */
package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.gui.HudScale;
import dev.weldera.aurora.gui.HudStyle;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9334;

/**
 * Equipped-armor display with a durability readout per piece. Draggable across
 * the HUD. Either item icons with numbers or percentages, or slim durability bars.
 */
public final class ArmorHudModule extends dev.weldera.aurora.module.Module implements DraggableHud {
	/**
	 * Set by the constructor, so get() returns null until the module has been constructed.
	 */
	private static ArmorHudModule instance;
	public static ArmorHudModule get() { return instance; }
	public ArmorHudModule() { super("Armor HUD", "Armor durability display", Category.HUD, false); instance = this; }

	public enum DurabilityStyle { Numbers, Percentage, Bars }
	public enum ArmorLayout { Horizontal, Vertical }

	private final EnumSetting<DurabilityStyle> style = new EnumSetting<>("Durability style", DurabilityStyle.Bars);
	private final EnumSetting<ArmorLayout> layout = new EnumSetting<>("Layout", ArmorLayout.Horizontal);
	private final NumberSetting barWidth = new NumberSetting("Bar width", 6, 182, 80, 1);
	private final NumberSetting barHeight = new NumberSetting("Bar height", 1, 6, 2, 1);
	private final BooleanSetting colorByDurability = new BooleanSetting("Color by durability", true);
	private final ColorSetting durabilityColor = new ColorSetting("Durability color", 0xFFB794F6, false);
	private final BooleanSetting breakWarning = new BooleanSetting("Break warning", true);
	private final BooleanSetting background = new BooleanSetting("Background", false);

	/**
	 * A value of -1 marks an unplaced position; getHudX and getHudY clamp negative values to 0.
	 */
	private int hudX = -1, hudY = -1;
	/**
	 * While false, the next onHudRender overwrites hudX and hudY with the auto-centred spot;
	 * setHudPos, readExtra and resetHudPos change it.
	 */
	private boolean placed = false;
	/**
	 * Holds {x, y, width, height} of the last frame, with zero size when nothing was drawn.
	 */
	private int[] lastBounds = new int[]{0, 0, 0, 0};

	{
		addSettings(style, layout, barWidth, barHeight, colorByDurability, durabilityColor, background, breakWarning);
		// The bar sizes are read only in the Bars branch, and layout only in the Numbers and
		// Percentage branch.
		style.children(barWidth, barHeight, layout);
		durabilityColor.visibleWhen(() -> !colorByDurability.getValue());
	}

	@Override
	public void onHudRender(class_332 ctx) {
		class_310 client = class_310.method_1551();
		// When there is no player or field_1842 is set, nothing is drawn and lastBounds keeps the
		// previous frame's value.
		if (client.field_1724 == null || client.field_1690.field_1842) return;

		// Must run before any glintless call so the pieces map to cache slots 0, 1, 2 and 3 in
		// draw order.
		iconSlot = 0;
		List<class_1799> items = collect(client.field_1724);
		// show a placeholder set while the editor is open so it can be positioned
		boolean ghost = items.isEmpty() && client.field_1755 instanceof HudEditorScreen;
		if (ghost) {
			class_1799 sample = new class_1799(class_1802.field_8058);
			// Setting method_7974 to a third of method_7936 gives the placeholder a partly used
			// readout, so the text and bar colours are visible while positioning.
			sample.method_7974(sample.method_7936() / 3);
			items = List.of(sample);
		}
		if (items.isEmpty()) { lastBounds = new int[]{hudX < 0 ? 0 : hudX, hudY < 0 ? 0 : hudY, 0, 0}; return; }

		boolean classic = style.getValue() != DurabilityStyle.Bars;   // Numbers and Percentage
		// Bar mode never shows text, so there rowH is bh + 1 and blockW is bw. With the defaults
		// and four pieces that gives rowH 3, blockH 12 and blockW 80.
		boolean showNums = classic;
		int fh = 9;   // font line height
		int bw = (int) barWidth.getValue(), bh = (int) barHeight.getValue();
		int blockW, blockH;
		if (classic) {
			boolean horiz = layout.getValue() == ArmorLayout.Horizontal;
			int cell = 16, pad = 4;
			// The width of the widest expected text, used only in the vertical layout.
			int txtW = client.field_1772.method_1727(style.getValue() == DurabilityStyle.Percentage ? "100%" : "2031");
			// With four pieces, horizontal gives 4*(16+4)-4 = 76 wide and 16+9+2 = 27 tall, while
			// vertical gives 16+4+txtW wide and 4*(16+2)-2 = 70 tall.
			blockW = horiz ? items.size() * (cell + pad) - pad : cell + 4 + (showNums ? txtW : 0);
			blockH = horiz ? cell + (showNums ? fh + 2 : 0) : items.size() * (cell + 2) - 2;
		} else {
			int gap = 1;
			int rowH = Math.max(bh, showNums ? fh : bh) + gap;
			blockH = items.size() * rowH;
			blockW = bw + (showNums ? 3 + client.field_1772.method_1727("100%") : 0);          // for % text
		}

		if (!placed) {
			int sw = HudScale.width(), sh = HudScale.height();
			hudX = (sw - blockW) / 2;
			// The bottom edge sits 24 px above the screen bottom, so with sh 240 and blockH 12
			// hudY is 240-22-12-2 = 204.
			hudY = sh - 22 - blockH - 2;
			placed = true;
		}

		// The panel pads the block by 4 px on each side and always takes durabilityColor forced
		// opaque, even when colorByDurability is on.
		if (background.getValue())
			HudStyle.panel(ctx, hudX - 4, hudY - 4, blockW + 8, blockH + 8,
				0xFF000000 | durabilityColor.getRGB());

		if (classic) {
			drawClassic(ctx, client, items, showNums);
		} else {
			int x = hudX, y = hudY, gap = 1;
			// Must match the rowH formula used for blockH above, or lastBounds would not cover the
			// drawn bars.
			int rowH = Math.max(bh, showNums ? fh : bh) + gap;
			for (class_1799 stack : items) {
				drawBar(ctx, client, x, y, bw, bh, stack, showNums);
				y += rowH;
			}
		}
		lastBounds = new int[]{hudX, hudY, blockW, blockH};

		// Skipped for the placeholder so the editor preview never flashes a warning.
		if (breakWarning.getValue() && !ghost) {
			drawBreakWarning(ctx, client, items);
		}
	}

	/** Vanilla-style item icons with durability text below or beside them. */
	private void drawClassic(class_332 ctx, class_310 client, List<class_1799> items, boolean showNums) {
		boolean horiz = layout.getValue() == ArmorLayout.Horizontal;
		// Must equal the cell and pad used to size blockW and blockH in onHudRender.
		int cell = 16, pad = 4;
		int fh = 9;   // font line height
		int x = hudX, y = hudY;
		for (class_1799 stack : items) {
			// The icon comes from the cached copy, but the text below is computed from the live
			// stack.
			class_1799 icon = glintless(stack);
			ctx.method_51427(icon, x, y);
			ctx.method_51431(client.field_1772, icon, x, y);

			if (showNums) {
				// The fraction is (method_7936 - method_7919) / method_7936. For example, 363 and
				// 121 give 242/363 ≈ 0.667; stacks where method_7963 is false count as 1.
				float frac = stack.method_7963()
						? (float) (stack.method_7936() - stack.method_7919()) / stack.method_7936() : 1f;
				frac = class_3532.method_15363(frac, 0f, 1f);
				// The hue is frac/3, so full durability gives hue 1/3 and zero gives hue 0, with
				// full saturation and value and alpha forced to opaque.
				int color = colorByDurability.getValue()
						? 0xFF000000 | class_3532.method_15369(frac / 3f, 1f, 1f)
						: 0xFF000000 | durabilityColor.getRGB();
				String txt = !stack.method_7963() ? "—"
						: style.getValue() == DurabilityStyle.Percentage
							? Math.round(frac * 100) + "%" : String.valueOf(stack.method_7936() - stack.method_7919());
				if (horiz) {
					int tw = client.field_1772.method_1727(txt);
					// Centres the text under the 16 px icon, so text 20 px wide starts 2 px left
					// of the cell.
					ctx.method_51433(client.field_1772, txt, x + (cell - tw) / 2, y + cell + 2, color, true);
				} else {
					// Places the text 4 px right of the icon and vertically centred, since
					// (16-9)/2 = 3.
					ctx.method_51433(client.field_1772, txt, x + cell + 4, y + (cell - fh) / 2, color, true);
				}
			}
			if (horiz) x += cell + pad; else y += cell + 2;
		}
	}

	/** Slim PvP durability bar. */
	private void drawBar(class_332 ctx, class_310 client, int x, int y, int bw, int bh, class_1799 stack, boolean showNums) {
		float frac = stack.method_7963()
				? (float) (stack.method_7936() - stack.method_7919()) / stack.method_7936() : 1f;
		frac = class_3532.method_15363(frac, 0f, 1f);
		int color = colorByDurability.getValue()
				? 0xFF000000 | class_3532.method_15369(frac / 3f, 1f, 1f)
				: 0xFF000000 | durabilityColor.getRGB();
		ctx.method_25294(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xC0000000);
		ctx.method_25294(x, y, x + bw, y + bh, 0xFF3B3B3B);
		// The fill width is round(bw*frac), so bw 80 and frac 0.667 fill 53 px over the grey
		// track.
		ctx.method_25294(x, y, x + Math.round(bw * frac), y + bh, color);
		if (showNums) {
			String txt = Math.round(frac * 100) + "%";
			ctx.method_51433(client.field_1772, txt, x + bw + 3, y + (bh - 9) / 2, color, true);
		}
	}

	/** Flashing "!" in the middle of the screen when any equipped piece is nearly broken. */
	private void drawBreakWarning(class_332 ctx, class_310 client, List<class_1799> items) {
		boolean danger = false;
		for (class_1799 s : items) {
			if (!s.method_7963()) continue;
			float f = (float) (s.method_7936() - s.method_7919()) / s.method_7936();
			// Triggers at 10% or less, so with method_7936 363 the warning starts once 36 or fewer
			// remain.
			if (f <= 0.10f) { danger = true; break; }
		}
		if (!danger) return;
		// Integer division gives alternating 400 ms windows; the "!" is drawn only in the odd
		// ones.
		if ((System.currentTimeMillis() / 400) % 2 == 0) return;   // blink
		int cx = ctx.method_51421() / 2, cy = ctx.method_51443() / 2;
		ctx.method_51433(client.field_1772, "!", cx + 10, cy - 4, 0xFFFF3030, true);
	}

	/** Per-slot glint-free copies, rebuilt only when the equipped item changes,
	 *  since the HUD renders every frame. */
	private final class_1799[] iconSource = new class_1799[4];
	/**
	 * iconSource keeps a copy of the live stack for comparison, and iconCache keeps the copy with
	 * the component turned off that is actually drawn.
	 */
	private final class_1799[] iconCache = new class_1799[4];
	private int iconSlot;

	/** A cached copy of the stack with the enchantment glint turned off. */
	private class_1799 glintless(class_1799 live) {
		// The & 3 keeps the index in 0..3. If a slot is empty, the later pieces shift down a slot,
		// mismatch there and get rebuilt.
		int i = iconSlot++ & 3;   // one cache slot per drawn piece
		if (iconSource[i] == null || !class_1799.method_7973(iconSource[i], live)) {
			iconSource[i] = live.method_7972();
			class_1799 copy = live.method_7972();
			// Turns off class_9334.field_49641 on the drawn copy only; the live stack is not
			// touched.
			copy.method_57379(class_9334.field_49641, false);
			iconCache[i] = copy;
		}
		return iconCache[i];
	}

	/** Worn armor only, head→feet, skipping empty slots. */
	private List<class_1799> collect(class_1657 player) {
		List<class_1799> out = new ArrayList<>();
		class_1304[] armor = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
		for (class_1304 slot : armor) {
			class_1799 s = player.method_6118(slot);
			// Keeps a piece only when method_7960 is false and method_7963 is true.
			if (!s.method_7960() && s.method_7963()) out.add(s);
		}
		return out;
	}

	@Override public int getHudX() { return hudX < 0 ? 0 : hudX; }
	@Override public int getHudY() { return hudY < 0 ? 0 : hudY; }
	/**
	 * Setting placed stops the next render from re-centring over the dragged position.
	 */
	@Override public void setHudPos(int x, int y) { hudX = x; hudY = y; placed = true; }
	@Override public int[] getLastBounds() { return lastBounds; }
	/** Home is the auto-centred spot, not the (0,0) recorded while unplaced: reset unplaces it. */
	@Override public void resetHudPos() { DraggableHud.super.resetHudPos(); placed = false; }

	@Override
	public void writeExtra(JsonObject json) {
		// An unplaced module writes nothing, so it auto-centres again after loading.
		if (placed) { json.addProperty("hudX", hudX); json.addProperty("hudY", hudY); }
	}

	@Override
	public void readExtra(JsonObject json) {
		// Both keys are required; a loaded position counts as placed.
		if (json.has("hudX") && json.has("hudY")) {
			hudX = json.get("hudX").getAsInt(); hudY = json.get("hudY").getAsInt(); placed = true;
		}
	}
}

package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import net.minecraft.class_3532;

/**
 * Colors the block you are looking at with an outline and a face fill. Both
 * sides have their own color and an optional rainbow cycle.
 */
public final class BlockOverlayModule extends dev.weldera.aurora.module.Module {
	private static BlockOverlayModule instance;
	public static BlockOverlayModule get() { return instance; }

	/** Black at 40% alpha. */
	private static final int VANILLA = 0x66000000;

	private final BooleanSetting outline = new BooleanSetting("Outline", true);
	/**
	 * Both color settings are named "Color"; they are told apart only by the toggle they nest
	 * under.
	 */
	private final ColorSetting outlineColor = new ColorSetting("Color", VANILLA);
	private final NumberSetting lineWidth = new NumberSetting("Line width", 1.0, 10.0, 2.5, 0.5);
	private final BooleanSetting outlineChroma = new BooleanSetting("Chroma", false);
	private final NumberSetting outlineSpeed = new NumberSetting("Speed", 0.05, 1.0, 0.25, 0.05);

	private final BooleanSetting faces = new BooleanSetting("Faces", true);
	private final ColorSetting faceColor = new ColorSetting("Color", VANILLA);
	private final BooleanSetting faceChroma = new BooleanSetting("Chroma", false);
	private final NumberSetting faceSpeed = new NumberSetting("Speed", 0.05, 1.0, 0.25, 0.05);

	private final BooleanSetting throughWalls = new BooleanSetting("Through walls", false);

	{
		addSettings(outline, outlineColor, lineWidth, outlineChroma, outlineSpeed,
				faces, faceColor, faceChroma, faceSpeed, throughWalls);
		// Each side's options nest under its own toggle.
		outline.children(outlineColor, lineWidth, outlineChroma);
		// Speed shows only under its chroma toggle.
		outlineChroma.children(outlineSpeed);
		faces.children(faceColor, faceChroma);
		faceChroma.children(faceSpeed);
	}

	public BlockOverlayModule() {
		super("Block Overlay", "Color and fill the block outline", Category.RENDER, false);
		instance = this;
	}

	/** True only when at least one side is switched on and actually colored. */
	public boolean draws() {
		// The unsigned shift yields alpha 0..255. A fully transparent color counts as not drawing
		// unless chroma is on.
		boolean line = outline.getValue() && (outlineChroma.getValue() || outlineColor.getARGB() >>> 24 != 0);
		boolean face = faces.getValue() && (faceChroma.getValue() || faceColor.getARGB() >>> 24 != 0);
		return line || face;
	}

	/** Whether the outline side should draw at all. */
	public boolean outlines() {
		return outline.getValue();
	}

	/** Whether the face fill should draw at all. */
	public boolean fills() {
		return faces.getValue();
	}

	/** Whether the overlay should show through walls. */
	public boolean throughWalls() {
		return throughWalls.getValue();
	}

	public float lineWidth() {
		return lineWidth.getValueFloat();
	}

	/** The outline color for right now — rainbow-shifted when chroma is on. */
	public int outlineArgb() {
		return argb(outlineColor, outlineChroma, outlineSpeed);
	}

	/** The face color for right now — rainbow-shifted when chroma is on. */
	public int faceArgb() {
		return argb(faceColor, faceChroma, faceSpeed);
	}

	private static int argb(ColorSetting color, BooleanSetting chroma, NumberSetting speed) {
		if (!chroma.getValue()) return color.getARGB();
		// Time based rather than frame based, so the cycle holds steady through
		// frame-rate drops. The hue moves `speed / 2` degrees per millisecond.
		float hue = (float) ((System.currentTimeMillis() * speed.getValue() / 2.0) % 360.0 / 360.0);
		// The configured alpha is kept; only the hue cycles.
		return class_3532.method_60599(hue, 1f, 1f, color.getA());
	}
}

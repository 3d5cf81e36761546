/*
 * Lets the user paint a 10 by 16 cape on a grid with paint, erase, flood-fill and pick tools, a
 * palette, a colour picker popover and a scaled preview, then saves it as a 64 by 32 PNG. Each
 * frame, the draw method lays out every control and stores its rectangle in the rect fields and
 * hit lists. The click handler tests against those, so clicks match the layout of the last drawn
 * frame. Tools mutate the shared pixels array, and each stroke, fill or clear first pushes a copy
 * onto a bounded undo stack. Saving writes the grid into the texture, rescans capes, wears the
 * result and returns to the parent screen.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.CapeManager;
import dev.weldera.aurora.cosmetics.Cosmetics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Cape builder — draw a cape on a 10×16 pixel grid. Saving writes it as a
 * 64×32 cape texture into the cape folder and wears it immediately.
 */
public final class CapeBuilderScreen extends class_437 implements GlassScreen {

	/**
	 * Window size, corner radius and padding, all in virtual units.
	 */
	private static final int W = 560, H = 384, RAD = 12, PAD = 16;
	/**
	 * Grid size in cells; pixels is indexed row-major as py * CW + px, giving 160 entries.
	 */
	private static final int CW = 10, CH = 16;

	private final class_437 parent;
	private int winX, winY;

	@Override
	public int[] glassGround() {
		return GlassScreen.centred(W, H, RAD);
	}

	/**
	 * An alpha byte of zero counts as empty everywhere: canvas drawing, preview, the pick tool and
	 * the check in save.
	 */
	private final int[] pixels = new int[CW * CH]; // ARGB, 0 = transparent
	/**
	 * Holds full copies of pixels, newest at the head; snapshot drops the oldest from the tail
	 * once there are more than UNDO_LIMIT.
	 */
	private final Deque<int[]> undo = new ArrayDeque<>();
	private static final int UNDO_LIMIT = 64;

	/**
	 * The final 0 entry draws as the empty swatch; choosing it makes Paint write transparent
	 * cells, just as Erase does.
	 */
	private static final int[] PALETTE = {
			0xFF000000, 0xFF3F3F3F, 0xFF7F7F7F, 0xFFBFBFBF,
			0xFFFFFFFF, 0xFF7A1F1F, 0xFFC03028, 0xFFE8604A,
			0xFFF0A050, 0xFFF7D060, 0xFF2E6B2E, 0xFF4FA34F, 0xFF8FD06A,
			0xFF2E5A8C, 0xFF3E8FD0, 0xFF7FC9F0, 0xFF4A2E7A, 0xFF7B5BC0,
			0xFFB08FE8, 0xFFE07AC0, 0xFF6B4A2E, 0xFFA97C50, 0xFFD9B382,
			0xFF1A1A2E, 0 // ∅ = transparent
	};

	/** Current drawing colour — a palette swatch or one picked from the canvas or picker. */
	private int color = 0xFFB08FE8;

	private enum Tool {PAINT, ERASE, FILL, PICK}

	private static final Tool[] TOOLS = Tool.values();
	private Tool tool = Tool.PAINT;

	/**
	 * Edges are inclusive, so a point exactly on the right or bottom border counts as inside;
	 * paintAt's bounds check rejects the column index CW this gives on the canvas edge.
	 */
	private record Rect(int x, int y, int w, int h) {
		boolean has(double mx, double my) {
			return mx >= x && mx <= x + w && my >= y && my <= y + h;
		}
	}

	private Rect backRect = new Rect(0, 0, 0, 0);
	private Rect canvasRect = new Rect(0, 0, 0, 0);
	/**
	 * Each entry pairs a Rect with its payload (a colour int here, a Tool or an action key in the
	 * next two); all three are cleared and refilled on every draw.
	 */
	private final List<Object[]> swatchHits = new ArrayList<>();
	private final List<Object[]> toolHits = new ArrayList<>();
	private final List<Object[]> actHits = new ArrayList<>();
	/**
	 * Message drawn at the bottom of the window; null hides it.
	 */
	private volatile String status;
	/**
	 * True from a press on the canvas until release; only then do drags paint.
	 */
	private boolean painting;

	private final ColorPicker picker = new ColorPicker(false);
	private boolean pickerOpen;
	private Rect pickerBtn = new Rect(0, 0, 0, 0);
	private int lastMx, lastMy; // last mouse position in virtual coordinates, used while dragging
	/** Name of the cape being edited, or blank when creating a new one. */
	private final String editing;

	public CapeBuilderScreen(class_437 parent) {
		this(parent, "");
	}

	/** {@code editing} is a cape name to open for editing; blank starts fresh. */
	public CapeBuilderScreen(class_437 parent, String editing) {
		super(class_2561.method_43470(editing == null || editing.isBlank() ? "Create cape" : "Edit cape"));
		this.parent = parent;
		this.editing = editing == null ? "" : editing;
		// Loading in the constructor fills the grid before the first frame is drawn.
		if (!this.editing.isBlank()) load(this.editing);
	}

	/**
	 * Samples the front face of an existing cape PNG back into the grid. Scale factors map the 64
	 * by 32 layout onto any image size: for a 128 by 64 image sx = sy = 2, so cell (0,0) reads
	 * texel (2,2). That matches save, where the front starts at (1,1). Cells whose sample falls
	 * outside the image keep their current value. Any failure sets status instead of propagating.
	 */
	private void load(String name) {
		try {
			java.nio.file.Path file = CapeManager.capeDir().resolve(name + ".png");
			if (!java.nio.file.Files.exists(file)) {
				status = "Could not open that cape";
				return;
			}
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(file.toFile());
			if (img == null) {
				status = "Could not read that cape";
				return;
			}
			double sx = img.getWidth() / 64.0, sy = img.getHeight() / 32.0;
			for (int px = 0; px < CW; px++)
				for (int py = 0; py < CH; py++) {
					int ix = (int) ((1 + px) * sx), iy = (int) ((1 + py) * sy);
					if (ix < img.getWidth() && iy < img.getHeight())
						pixels[py * CW + px] = img.getRGB(ix, iy);
				}
		} catch (Exception e) {
			Aurora.LOG.warn("Could not load cape {}", name, e);
			status = "Could not read that cape";
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private static double virt(double gui) {
		return HudScale.toVirtual(gui);
	}

	@Override
	public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
		// HudScale.push must come after the backdrop and be matched by the pop at the end;
		// everything between is in virtual coordinates.
		Glass.backdrop(ctx, this.field_22789, this.field_22790);
		Glass.mark(ctx);
		HudScale.push(ctx);
		// Kept for the drag handler, which paints at this position.
		int mx = (int) virt(gmx), my = (int) virt(gmy);
		this.lastMx = mx;
		this.lastMy = my;
		int vw = HudScale.width(), vh = HudScale.height();

		winX = (vw - W) / 2;
		winY = (vh - H) / 2;
		Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

		// header: back arrow + title
		int bs = 22;
		backRect = new Rect(winX + PAD, winY + 12, bs, bs);
		boolean bh = backRect.has(mx, my);
		Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD, bh ? 0x24FFFFFF : 0x14FFFFFF, bh ? 1f : 0f);
		ctx.method_25300(this.field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, 0xFFEDEFF7);
		ctx.method_51433(this.field_22793, this.field_22785.getString(), winX + PAD + bs + 10, winY + 18, 0xFFEDEFF7, false);

		// canvas (left)
		int top = winY + 46;
		// With 16-unit cells the canvas is 160 by 256, and paintAt recovers the cell size as
		// canvasRect width / CW.
		int cell = 16;
		int cvW = CW * cell, cvH = CH * cell;
		int cvX = winX + PAD + 8, cvY = top + 8;
		canvasRect = new Rect(cvX, cvY, cvW, cvH);
		Round.rect(ctx, cvX - 8, cvY - 8, cvW + 16, cvH + 16, 12, Theme.alpha(0x14FFFFFF, 90));
		for (int py = 0; py < CH; py++)
			for (int px = 0; px < CW; px++) {
				int x = cvX + px * cell, y = cvY + py * cell;
				// Checkerboard by cell parity, so transparent cells stay visible beneath the
				// colour drawn on top.
				int base = ((px + py) & 1) == 0 ? 0xFF353545 : 0xFF1A1A25;
				ctx.method_25294(x, y, x + cell, y + cell, base);
				int c = pixels[py * CW + px];
				if ((c >>> 24) != 0) ctx.method_25294(x, y, x + cell, y + cell, c);
			}
		// CW + 1 vertical and CH + 1 horizontal one-unit lines, so the outer border is closed.
		for (int i = 0; i <= CW; i++) ctx.method_25294(cvX + i * cell, cvY, cvX + i * cell + 1, cvY + cvH, Theme.alpha(0x24FFFFFF, 100));
		for (int i = 0; i <= CH; i++) ctx.method_25294(cvX, cvY + i * cell, cvX + cvW, cvY + i * cell + 1, Theme.alpha(0x24FFFFFF, 100));

		// right column
		int rx = cvX + cvW + 24;
		// With the constants above, rx is winX + 208 and rw works out to 336.
		int rw = (winX + W - PAD) - rx;
		int ty = top + 8;

		// tool row
		ctx.method_51433(this.field_22793, "Tool", rx, ty, 0xFF9AA0B4, false);
		ty += 14;
		toolHits.clear();
		// Four tiles share the width minus three 6-unit gaps: (336 - 18) / 4 = 79.
		int tw = (rw - 18) / 4, tx = rx;
		for (Tool t : TOOLS) {
			boolean sel = t == tool;
			boolean hov = mx >= tx && mx <= tx + tw && my >= ty && my <= ty + 22;
			Glass.tile(ctx, tx, ty, tw, 22, 6, sel ? Glass.CARD_ON : Glass.CARD,
					sel ? Theme.alpha(0xFFB794F6, 70) : hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);
			ctx.method_25300(this.field_22793, name(t), tx + tw / 2, ty + 7, sel ? 0xFFEDEFF7 : 0xFF9AA0B4);
			toolHits.add(new Object[]{new Rect(tx, ty, tw, 22), t});
			tx += tw + 6;
		}
		ty += 34;

		// palette
		ctx.method_51433(this.field_22793, "Color", rx, ty, 0xFF9AA0B4, false);
		ty += 14;
		swatchHits.clear();
		int sw = 22;
		int sg = 5;
		// Swatches fit per row: (336 + 5) / 27 = 12, so the 25 palette entries take 3 rows and the
		// next line advances ty by 3 * 27 + 8 = 89.
		int perRow = Math.max(1, (rw + sg) / (sw + sg));
		for (int i = 0; i < PALETTE.length; i++) {
			int col = i % perRow, row = i / perRow;
			int x = rx + col * (sw + sg), y = ty + row * (sw + sg);
			int c = PALETTE[i];
			// Selection is matched by value, so a colour picked from the canvas that equals a
			// swatch highlights it too.
			boolean sel = c == color;
			if (sel) Round.rect(ctx, x - 3, y - 3, sw + 6, sw + 6, 7, 0xFFB794F6);
			if ((c >>> 24) == 0) { // erase swatch / empty
				Round.rect(ctx, x, y, sw, sw, 5, 0x14FFFFFF);
				ctx.method_25300(this.field_22793, "∅", x + sw / 2, y + 7, 0xFF8A90A6);
			} else {
				Round.rect(ctx, x, y, sw, sw, 5, c);
			}
			swatchHits.add(new Object[]{new Rect(x, y, sw, sw), c});
		}
		ty += ((PALETTE.length + perRow - 1) / perRow) * (sw + sg) + 8;

		// colour picker toggle
		int pbW = 118, pbH = 20;
		pickerBtn = new Rect(rx, ty, pbW, pbH);
		boolean pbHov = pickerBtn.has(mx, my);
		Round.rect(ctx, rx, ty, pbW, pbH, 6, pickerOpen ? Theme.alpha(0xFFB794F6, 70) : pbHov ? 0x24FFFFFF : 0x14FFFFFF);
		ctx.method_51433(this.field_22793, "Color picker", rx + 8, ty + 6, pickerOpen || pbHov ? 0xFFEDEFF7 : 0xFF9AA0B4, false);
		Round.rect(ctx, rx + pbW + 6, ty, pbH, pbH, 5, color); // active-colour swatch
		ty += pbH + 12;

		// live preview
		ctx.method_51433(this.field_22793, "Preview", rx, ty, 0xFF9AA0B4, false);
		ty += 14;
		int pvW = 40, pvH = 64;
		Round.rect(ctx, rx, ty, pvW + 16, pvH + 16, 12, Theme.alpha(0x14FFFFFF, 90));
		drawPreview(ctx, rx + 8, ty + 8, pvW, pvH);

		// bottom actions
		int ay = winY + H - PAD - 24;
		actHits.clear();
		String[][] acts = {{"undo", "Undo"}, {"clear", "Clear"}, {"save", "Save & wear"}};
		// Three buttons with two 6-unit gaps: (336 - 12) / 3 = 108 each.
		int aw = (rw - 12) / 3, ax = rx;
		for (String[] a : acts) {
			boolean hov = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + 24;
			boolean primary = a[0].equals("save");
			Round.rect(ctx, ax, ay, aw, 24, 6,
					primary ? Theme.alpha(0xFFB794F6, hov ? 130 : 95) : hov ? 0x24FFFFFF : 0x14FFFFFF);
			ctx.method_25300(this.field_22793, a[1], ax + aw / 2, ay + 8,
					primary || hov ? 0xFFEDEFF7 : 0xFF9AA0B4);
			actHits.add(new Object[]{new Rect(ax, ay, aw, 24), a[0]});
			ax += aw + 6;
		}
		if (status != null)
			ctx.method_51433(this.field_22793, status, winX + PAD, winY + H - 11, 0xFF8A90A6, false);

		// colour-picker popover last so it draws above everything
		if (pickerOpen) {
			// Clamps a 192 by 172 popover inside the window with a 6-unit margin, preferring a
			// spot just below the picker button.
			int ppx = Math.max(winX + 6, Math.min(pickerBtn.x(), winX + W - 192 - 6));
			int ppy = Math.max(winY + 6, Math.min(pickerBtn.y() + 24, winY + H - 172 - 6));
			picker.render(ctx, this.field_22793, ppx, ppy, mx, my);
			// While the popover is open, the drawing colour follows the picker on every frame.
			color = picker.argb();
		}
		HudScale.pop(ctx);
	}

	private static String name(Tool t) {
		return switch (t) {
			case PAINT -> "Paint";
			case ERASE -> "Erase";
			case FILL -> "Fill";
			case PICK -> "Pick";
		};
	}

	/**
	 * Scales the grid into the box: 40 / 10 and 64 / 16 give 4 by 4 cells. Flooring both edges of
	 * each cell makes neighbours meet without gaps.
	 */
	private void drawPreview(class_332 ctx, int x, int y, int w, int h) {
		float cw = w / (float) CW, ch = h / (float) CH;
		ctx.method_25294(x, y, x + w, y + h, 0xFF1A1A24);
		for (int py = 0; py < CH; py++)
			for (int px = 0; px < CW; px++) {
				int c = pixels[py * CW + px];
				if ((c >>> 24) != 0)
					ctx.method_25294(x + (int) (px * cw), y + (int) (py * ch), x + (int) ((px + 1) * cw), y + (int) ((py + 1) * ch), c);
			}
	}

	private void snapshot() {
		undo.push(pixels.clone());
		while (undo.size() > UNDO_LIMIT) undo.removeLast();
	}

	/**
	 * fresh is true only on the initial press. Drags pass false, so a whole stroke records a
	 * single undo snapshot. Fill runs only on the press. Pick takes no snapshot and ignores
	 * transparent cells, so the colour never becomes 0 this way.
	 */
	private void paintAt(double mx, double my, boolean fresh) {
		if (!canvasRect.has(mx, my)) return;
		int cell = canvasRect.w() / CW;
		int px = (int) ((mx - canvasRect.x()) / cell);
		int py = (int) ((my - canvasRect.y()) / cell);
		if (px < 0 || px >= CW || py < 0 || py >= CH) return;
		int idx = py * CW + px;
		switch (tool) {
			case PAINT -> {
				if (fresh) snapshot();
				pixels[idx] = color;
			}
			case ERASE -> {
				if (fresh) snapshot();
				pixels[idx] = 0;
			}
			case FILL -> {
				if (fresh) {
					snapshot();
					flood(px, py, pixels[idx], color);
				}
			}
			case PICK -> {
				int c = pixels[idx];
				if ((c >>> 24) != 0) color = c;
			}
		}
	}

	/**
	 * Breadth-first four-way fill over cells exactly equal to target, with bounds checked when a
	 * cell is taken off the queue. The early return is required: if target equalled replacement,
	 * filled cells would still match and the fill would never end.
	 */
	private void flood(int sx, int sy, int target, int replacement) {
		if (target == replacement) return;
		Deque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[]{sx, sy});
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			int x = p[0], y = p[1];
			if (x < 0 || x >= CW || y < 0 || y >= CH) continue;
			int i = y * CW + x;
			if (pixels[i] != target) continue;
			pixels[i] = replacement;
			queue.add(new int[]{x + 1, y});
			queue.add(new int[]{x - 1, y});
			queue.add(new int[]{x, y + 1});
			queue.add(new int[]{x, y - 1});
		}
	}

	/**
	 * Refuses to save a grid with no visible cell.
	 */
	private void save() {
		boolean any = false;
		for (int c : pixels) if ((c >>> 24) != 0) {
			any = true;
			break;
		}
		if (!any) {
			status = "Draw something first";
			return;
		}
		try {
			// Front face at x 1 to 10, y 1 to 16, and the same cells again from x 12. The loops
			// below fill the edge strips from the grid's border rows and columns.
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32,
					java.awt.image.BufferedImage.TYPE_INT_ARGB);
			for (int px = 0; px < CW; px++)
				for (int py = 0; py < CH; py++) {
					int c = pixels[py * CW + px];
					img.setRGB(1 + px, 1 + py, c);   // front
					img.setRGB(12 + px, 1 + py, c);  // back
				}
			// edges stretch from the matching border row/column
			for (int py = 0; py < CH; py++) {
				img.setRGB(0, 1 + py, pixels[py * CW]);          // left edge ← left col
				img.setRGB(11, 1 + py, pixels[py * CW + (CW - 1)]); // right edge ← right col
			}
			for (int px = 0; px < CW; px++) {
				img.setRGB(1 + px, 0, pixels[px]);               // top edge ← top row
				img.setRGB(11 + px, 0, pixels[(CH - 1) * CW + px]); // bottom edge ← bottom row
			}
			var dir = CapeManager.capeDir();
			java.nio.file.Files.createDirectories(dir);
			String name;
			// An edited cape is overwritten under its own name. A new one starts from the key of
			// "my cape" and retries with suffixes 2, 3 and so on until no file of that name
			// exists.
			if (!editing.isBlank()) {
				name = editing; // overwrite in place
			} else {
				String base = "my cape";
				name = CapeManager.key(base);
				for (int n = 2; java.nio.file.Files.exists(dir.resolve(name + ".png")); n++)
					name = CapeManager.key(base + " " + n);
			}
			javax.imageio.ImageIO.write(img, "PNG", dir.resolve(name + ".png").toFile());
			// Rescanning before setOwnCape lets the new file be found under its name; the config
			// is saved afterwards so the worn cape is kept.
			CapeManager.rescan();
			Cosmetics.setOwnCape(name); // your drawing is worn immediately
			ConfigManager.save();
			status = null;
			if (field_22787 != null) field_22787.method_1507(parent);
		} catch (Exception e) {
			Aurora.LOG.warn("Could not save drawn cape", e);
			status = "Could not save that cape";
		}
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		double mx = virt(click.comp_4798()), my = virt(click.comp_4799());
		if (backRect.has(mx, my)) {
			method_25419();
			return true;
		}
		if (pickerOpen) {
			if (picker.mouseClicked(mx, my)) color = picker.argb();
			else pickerOpen = false;
			return true;
		}
		if (pickerBtn.has(mx, my)) {
			picker.set(color);
			pickerOpen = true;
			return true;
		}
		for (Object[] t : toolHits)
			if (((Rect) t[0]).has(mx, my)) {
				tool = (Tool) t[1];
				return true;
			}
		for (Object[] s : swatchHits)
			if (((Rect) s[0]).has(mx, my)) {
				color = (int) s[1];
				return true;
			}
		for (Object[] a : actHits)
			if (((Rect) a[0]).has(mx, my)) {
				switch ((String) a[1]) {
					case "undo" -> {
						if (!undo.isEmpty()) {
							System.arraycopy(undo.pop(), 0, pixels, 0, pixels.length);
							status = null;
						} else status = "Nothing to undo";
					}
					case "clear" -> {
						// Snapshot first so Clear can be undone.
						snapshot();
						java.util.Arrays.fill(pixels, 0);
					}
					case "save" -> save();
				}
				return true;
			}
		if (canvasRect.has(mx, my)) {
			painting = true;
			paintAt(mx, my, true);
			return true;
		}
		return super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25403(class_11909 click, double dx, double dy) {
		if (pickerOpen) {
			// use the cursor position tracked during rendering
			picker.mouseDragged(lastMx, lastMy);
			color = picker.argb();
			return true;
		}
		if (painting) {
			if (tool == Tool.PAINT || tool == Tool.ERASE) paintAt(lastMx, lastMy, false);
			return true;
		}
		return super.method_25403(click, dx, dy);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		// Released unconditionally, so the picker and painting both stop even if the press began
		// elsewhere.
		picker.mouseReleased();
		painting = false;
		return super.method_25406(click);
	}

	@Override
	public boolean method_25400(class_11905 input) {
		String c = input.method_74226();
		// Only single-character input reaches the picker.
		if (pickerOpen && c.length() == 1 && picker.charTyped(c.charAt(0))) {
			color = picker.argb();
			return true;
		}
		return super.method_25400(input);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// The picker gets first refusal. If it declines key code 256, that key closes just the
		// popover; without the popover open, the same code closes the screen.
		if (pickerOpen) {
			if (picker.keyPressed(input.comp_4795(), input.comp_4797())) {
				color = picker.argb();
				return true;
			}
			if (input.comp_4795() == 256) {
				pickerOpen = false;
				return true;
			}
		}
		if (input.comp_4795() == 256) {
			method_25419();
			return true;
		}
		if (input.comp_4795() == 90 && (input.comp_4797() & 2) != 0) { // ctrl+Z
			// Same restore as the Undo button, but status is left unchanged.
			if (!undo.isEmpty()) System.arraycopy(undo.pop(), 0, pixels, 0, pixels.length);
			return true;
		}
		return super.method_25404(input);
	}

	@Override
	public void method_25419() {
		if (field_22787 != null) field_22787.method_1507(parent);
	}
}

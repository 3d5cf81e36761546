/*
 * Edits one wing, ear or pet design held as a character grid (`art`) plus a list of form fields,
 * and previews and publishes it. Each render lays out the form, canvas, preview and buttons, and
 * stores their rectangles in the hit fields and lists. The mouse handlers then test those
 * rectangles, so a click acts on the layout of the last frame drawn. The preview feeds the draft
 * to the matching renderer's model preview and projects the resulting motes into the box.
 * `publish` and `delete` hand the work to `CosmeticsSync`; `busy` blocks a second request until
 * its callback clears `busy` and sets `status`.
 */
package dev.weldera.aurora.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.aurora.cosmetics.Colorways;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.RemoteContent;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.gui.AdminCreatorScreen.Brush;
import dev.weldera.aurora.gui.AdminCreatorScreen.Field;
import dev.weldera.aurora.gui.AdminCreatorScreen.Rect;
import dev.weldera.aurora.render.HatRenderer;
import dev.weldera.aurora.render.LocalSpeckSink;
import dev.weldera.aurora.render.PetRenderer;
import dev.weldera.aurora.render.WingRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Models a wing, ear or pet design: paint its pixel art, set the few numbers it needs, watch it
 * turn in the preview, then publish or delete it like the creator form does.
 */
public final class ModelerScreen extends class_437 implements GlassScreen {
    public boolean method_25421() { return false; }

    /** What is being modelled, with the catalogue section it is published to. */
    public enum Mode {
        /**
         * `category` is the catalogue section sent with every push and delete. `label` appears in
         * the title, the header and the "Draw the ... first" message.
         */
        WING("Wing", "wings"), EARS("Ears", "ears"), PET("Pet", "pets");

        final String label, category;
        Mode(String label, String category) { this.label = label; this.category = category; }
    }

    /**
     * Shared corner radius, so the glass ground and the panel drawn in render have the same
     * outline.
     */
    private static final int RAD = 12;
    @Override public int[] glassGround() { return GlassScreen.centred(wideW(), wideH(), RAD); }

    private static double v(double gui) { return HudScale.toVirtual(gui); }
    /**
     * Leaves 24 virtual pixels on each side of the HUD and caps the window. For example, a
     * 1200-wide HUD gives 980, and a 700-wide one gives 652.
     */
    private static int wideW() { return Math.min(HudScale.width() - 48, 980); }
    private static int wideH() { return Math.min(HudScale.height() - 48, 560); }
    /**
     * Recomputed at the start of every render, so the window follows HUD size changes.
     */
    private int W = wideW();
    private int H = wideH();

    private static final int PAD = 16;
    private static final int FORM_W = 220;
    private static final int PREVIEW_W = 200;
    private static final int COL_GAP = 12;
    /** The pet cache key for the draft; the space keeps it clear of any publishable id. */
    private static final String DRAFT = "modeler draft";

    private final class_437 parent;
    private final Mode mode;
    private final List<Field> fields = new ArrayList<>();
    private final int artW, artH;
    /**
     * Indexed `[row][column]`. A space is an empty cell; any other char is a brush code that the
     * renderers and `petBoxes` read.
     */
    private final char[][] art;
    /**
     * The brush that a left click or drag writes. A space erases, which is how the Erase button
     * works.
     */
    private char tool;
    /**
     * Cell size in virtual pixels, recomputed each frame. `paint` maps clicks with the value from
     * the last render.
     */
    private int cell = 12;
    /**
     * Only text and colour fields are ever focused; typed characters, Backspace, paste and copy go
     * to this field.
     */
    private Field focused;
    /**
     * While true, `toJson` adds `"testing": true` and the note shows the testing line.
     */
    private boolean testing = true;
    /**
     * Set while a push or delete waits for its callback. It makes further publish and delete
     * clicks return early.
     */
    private boolean busy;
    /** Set when the pet draft changed, so its cached shape is rebuilt. */
    private boolean dirty = true;
    private String status = "";
    private int winX, winY;
    private long openedAt;

    /**
     * Start at `NOWHERE` and are replaced on each render, so input that arrives before the first
     * frame hits nothing.
     */
    private Rect backRect = AdminCreatorScreen.NOWHERE, canvasRect = AdminCreatorScreen.NOWHERE;
    private Rect flipRect = AdminCreatorScreen.NOWHERE, clearRect = AdminCreatorScreen.NOWHERE;
    private Rect testingRect = AdminCreatorScreen.NOWHERE, publishRect = AdminCreatorScreen.NOWHERE;
    private Rect deleteRect = AdminCreatorScreen.NOWHERE;
    /**
     * Rebuilt on every render. Entries are untyped arrays with the layout in the trailing
     * comments, and the click handler casts them back.
     */
    private final List<Object[]> fieldHits = new ArrayList<>(); // [Rect, Field]
    private final List<Object[]> stepHits = new ArrayList<>();  // [Rect, Field, +1/-1]
    private final List<Object[]> toolHits = new ArrayList<>();  // [Rect, char]

    /**
     * Sizes and clears the grid before the fields are built, which also sets the mode's default
     * brush. Wings and pets take the creator form's field list and return early; only ears build
     * their own list, and rows render in list order.
     */
    public ModelerScreen(class_437 parent, Mode mode) {
        super(class_2561.method_43470("Aurora " + mode.label + " Modeler"));
        this.parent = parent;
        this.mode = mode;
        // Ear art must be exactly 9 by 12 (EarShape checks); wings and pets draw on 16 by 12.
        artW = mode == Mode.EARS ? Hats.ART_W : 16;
        artH = mode == Mode.EARS ? Hats.ART_H : 12;
        art = new char[artH][artW];
        clearArt();
        if (mode != Mode.EARS) {
            // `Kind.valueOf` throws if `Kind` has no constant named like this mode, so `WING` and
            // `PET` must exist there.
            fields.addAll(AdminCreatorScreen.fields(AdminCreatorScreen.Kind.valueOf(mode.name())));
            return;
        }
        fields.add(Field.text("id", "Id", ""));
        fields.add(Field.text("label", "Name", ""));
        // The renderer paints '#' in the inner colour and 'o' in the outer one.
        fields.add(Field.colour("inner", "Shell", "8A8A9E"));
        fields.add(Field.colour("outer", "Inside", "FF9EC4"));
        fields.add(Field.num("width", "Width", 0.17, 0.05, 0.40, 0.01));
        fields.add(Field.num("height", "Height", 0.23, 0.05, 0.50, 0.01));
        fields.add(Field.num("depth", "Depth", 0.05, 0.01, 0.20, 0.01));
        fields.add(Field.num("spread", "Spread", 0.13, 0.0, 0.30, 0.01));
        fields.add(Field.num("lean", "Lean", 12, -40, 40, 1));
    }

    /**
     * Returns null for an unknown key, so `str` and `fnum` throw. Every key that `toJson`, `draft`
     * and `load` use must exist among this mode's fields.
     */
    private Field field(String key) {
        for (Field f : fields) if (f.key.equals(key)) return f;
        return null;
    }
    private String str(String key) { return field(key).value().trim(); }
    private float fnum(String key) { return (float) field(key).num; }

    /**
     * For an enum field, an option that matches case-insensitively sets the index; with no match
     * the old choice stays, and with duplicate matches the last one wins. Any other field simply
     * takes the text.
     */
    private void set(String key, String value) {
        Field f = field(key);
        if (f.type == AdminCreatorScreen.ENUM) {
            for (int i = 0; i < f.options.length; i++) if (f.options[i].equalsIgnoreCase(value)) f.index = i;
        } else f.text = value;
    }

    /**
     * Also resets the brush: 'b' for pets, '#' otherwise. It marks the draft dirty so a cached pet
     * shape is rebuilt.
     */
    private void clearArt() {
        for (char[] row : art) Arrays.fill(row, ' ');
        tool = mode == Mode.PET ? 'b' : '#';
        dirty = true;
    }

    /**
     * True as soon as one cell holds anything but a space.
     */
    private boolean painted() {
        for (char[] row : art) for (char c : row) if (c != ' ') return true;
        return false;
    }

    /**
     * One string per row, top row first, each exactly `artW` chars, spaces included.
     */
    private JsonArray artRows() {
        JsonArray rows = new JsonArray();
        for (char[] row : art) rows.add(new String(row));
        return rows;
    }

    private String[] artStrings() {
        String[] out = new String[artH];
        for (int y = 0; y < artH; y++) out[y] = new String(art[y]);
        return out;
    }

    /** The one colorway a modelled wing or pet ships with. */
    private JsonArray ways() {
        // Colours go out as the trimmed field text, not as parsed numbers; there is a single entry
        // with id "default".
        JsonObject way = new JsonObject();
        way.addProperty("id", "default");
        way.addProperty("label", "Default");
        way.addProperty("inner", str("inner"));
        way.addProperty("outer", str("outer"));
        JsonArray ways = new JsonArray();
        ways.add(way);
        return ways;
    }

    /** The design in the shape the served catalogue carries. */
    private JsonObject toJson() {
        // `id` and `label` are common to all modes; the rest depends on the mode. Ears always
        // carry art, and pets carry both their art and the boxes baked from it.
        JsonObject o = new JsonObject();
        o.addProperty("id", str("id"));
        o.addProperty("label", str("label"));
        switch (mode) {
            case WING -> {
                o.addProperty("style", str("style"));
                o.addProperty("spread", fnum("spread"));
                o.add("ways", ways());
                // Unpainted wings are drawn in their style's own shape.
                if (painted()) o.add("art", artRows());
            }
            case EARS -> {
                o.addProperty("inner", str("inner"));
                o.addProperty("outer", str("outer"));
                for (String k : new String[] {"width", "height", "depth", "spread", "lean"}) o.addProperty(k, fnum(k));
                o.add("art", artRows());
            }
            case PET -> {
                o.addProperty("gait", str("gait"));
                o.addProperty("pattern", str("pattern"));
                o.addProperty("scale", fnum("scale"));
                o.addProperty("hover", fnum("hover"));
                o.add("boxes", petBoxes());
                o.add("ways", ways());
                o.add("art", artRows());
            }
        }
        // The key is left out entirely when publishing live.
        if (testing) o.addProperty("testing", true);
        return o;
    }

    /** The sketch baked into boxes as the creator form bakes it; "Width" is the body's thickness. */
    private JsonArray petBoxes() {
        // The depth field is cast to int, so a fractional value is truncated, for example 2.9
        // becomes 2.
        return AdminCreatorScreen.petBoxes(art, (int) field("depth").num);
    }

    /** Why publishing is blocked, or empty when it can publish. */
    private String problem() {
        // The shared checks come first. Wings may then publish unpainted, while ears and pets need
        // at least one painted cell; an empty ear grid yields "Draw the ears first".
        String why = AdminCreatorScreen.problem(str("id"), str("label"), fields);
        if (!why.isEmpty() || mode == Mode.WING || painted()) return why;
        return "Draw the " + mode.label.toLowerCase(Locale.ROOT) + " first";
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = wideW(); H = wideH();
        // Mouse positions are converted to virtual coordinates so they match the layout, which is
        // drawn under the HUD scale.
        int mx = (int) v(gmx), my = (int) v(gmy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        // The first frame's time is kept and passed to `Chrome.begin` on every frame after.
        if (openedAt == 0) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);
        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7, Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(field_22793, "‹", backRect.x() + bs / 2, backRect.y() + 7, -1183753);
        ctx.method_51433(field_22793, mode.label + " modeler", winX + PAD + bs + 10, winY + 18, -1183753, false);

        int top = winY + 46;
        int bottom = winY + H - PAD - 14;
        int formX = winX + PAD;
        int previewX = winX + W - PAD - PREVIEW_W;
        int canvasX = formX + FORM_W + COL_GAP;
        // Fits the grid between the form and the preview, keeping 110 below it for the brush rows,
        // Flip/Clear and the hint, then clamps to 8..26. A full 980x560 window with a 16x12 grid
        // gives min(504/16, 374/12) = 31, clamped to 26.
        cell = Math.max(8, Math.min(26, Math.min((previewX - COL_GAP - canvasX) / artW, (bottom - top - 110) / artH)));
        renderForm(ctx, formX, top, mx, my);
        renderCanvas(ctx, canvasX, top, mx, my);
        renderPreview(ctx, previewX, top, PREVIEW_W, bottom - AdminCreatorScreen.BTN_H - 10 - top);
        // Returns the testing, publish and delete rectangles in that order; `problem()` is
        // evaluated again every frame.
        Rect[] b = AdminCreatorScreen.buttons(ctx, field_22793, formX, bottom - AdminCreatorScreen.BTN_H,
            winX + W - PAD, testing, busy, problem(), mx, my);
        testingRect = b[0];
        publishRect = b[1];
        deleteRect = b[2];

        int fy = winY + H - PAD - 8;
        // A status message takes the place of the testing or live note until a later edit clears
        // it.
        String note = !status.isEmpty() ? status
            : testing ? "Testing: served to unlocked admin machines only."
            : "Live: everyone gets this on their next refresh.";
        Round.rect(ctx, formX, fy + 2, 5, 5, 2, testing ? -2046869 : -9707382);
        ctx.method_51433(field_22793, note, formX + 11, fy, -7696218, false);
        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderForm(class_332 ctx, int x, int top, int mx, int my) {
        fieldHits.clear();
        stepHits.clear();
        int y = top;
        // Rows are stacked `FIELD_H + 6` apart. `fieldRow` appends step-button hits to `stepHits`
        // itself, which is why that list is cleared here.
        for (Field f : fields) {
            Rect r = AdminCreatorScreen.fieldRow(ctx, field_22793, f, x, y, FORM_W, focused == f, mx, my, stepHits);
            fieldHits.add(new Object[] { r, f });
            y += AdminCreatorScreen.FIELD_H + 6;
        }
        ctx.method_51433(field_22793, "Enter on the id opens that design.", x, y + 2, Theme.alpha(-7696218, 170), false);
    }

    /** The art grid, the brushes under it, then Flip and Clear. */
    private void renderCanvas(class_332 ctx, int x, int top, int mx, int my) {
        toolHits.clear();
        int w = artW * cell, h = artH * cell;
        canvasRect = new Rect(x, top, w, h);
        Round.framed(ctx, x - 3, top - 3, w + 6, h + 6, 6, Theme.alpha(-16777216, 70), Theme.alpha(620756991, 110));
        int inner = AdminCreatorScreen.swatch(str("inner")), outer = AdminCreatorScreen.swatch(str("outer"));
        for (int gy = 0; gy < artH; gy++)
            for (int gx = 0; gx < artW; gx++) {
                char c = art[gy][gx];
                int fill = switch (mode) {
                    case PET -> switch (c) {
                        case 'a', 'w' -> outer;
                        // Pet brush codes pick fixed shades: 'a' and 'w' use the outer colour, 'e'
                        // a fixed dark colour, 'h' is lightened 12% and 'l' and 't' are darkened
                        // 18%.
                        case 'e' -> -15460833;
                        case 'h' -> AdminCreatorScreen.mix(inner, 0xFFFFFFFF, 0.12f);
                        case 'l', 't' -> AdminCreatorScreen.mix(inner, 0xFF000000, 0.18f);
                        default -> inner;
                    };
                    // Wings blend from the inner colour at the root to the outer at the tip.
                    case WING -> Theme.alpha(AdminCreatorScreen.mix(inner, outer, gx / (float) (artW - 1)),
                        c == 'o' ? 120 : 255);
                    // Ears use only two colours: 'o' takes the outer colour, and every other brush
                    // takes the inner one.
                    case EARS -> c == 'o' ? outer : inner;
                };
                // Empty cells get a faint checkerboard with alpha 10 or 18, alternating with the
                // parity of gx + gy.
                if (c == ' ') fill = Theme.alpha(-1, ((gx + gy) & 1) == 0 ? 10 : 18);
                // Each cell is one pixel short on its right and bottom edges, which leaves grid
                // lines between cells.
                ctx.method_25294(x + gx * cell, top + gy * cell, x + (gx + 1) * cell - 1, top + (gy + 1) * cell - 1, fill);
            }
        if (canvasRect.has(mx, my)) {
            int gx = (mx - x) / cell, gy = (my - top) / cell;
            // The index check keeps the hover outline on a real cell when the pointer sits on the
            // rectangle's edge.
            if (gx < artW && gy < artH)
                Round.framed(ctx, x + gx * cell, top + gy * cell, cell - 1, cell - 1, 2, 0, Theme.alpha(-4745994, 200));
        }

        List<Character> tools = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Pets use the creator form's brush list; wings and ears get two brushes whose names
        // depend on the mode. Erase is always added last.
        if (mode == Mode.PET) for (Brush b : AdminCreatorScreen.PET_BRUSHES) { tools.add(b.c()); names.add(b.label()); }
        else {
            tools.add('#'); names.add(mode == Mode.WING ? "Rim" : "Shell");
            tools.add('o'); names.add(mode == Mode.WING ? "Fill" : "Inside");
        }
        tools.add(' ');
        names.add("Erase");
        // Up to four buttons per row. A wing has three tools, so per = 3; with a 416-wide grid
        // each button is 416 / 3 - 3 = 135 wide.
        int per = Math.min(4, tools.size()), tw = w / per - 3, ty = top + h + 8;
        for (int i = 0; i < tools.size(); i++) {
            Rect r = new Rect(x + (i % per) * (tw + 3), ty + (i / per) * 21, tw, 18);
            boolean on = tool == tools.get(i);
            Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 4, Theme.alpha(-4745994, on ? 45 : 12),
                Theme.alpha(on ? -4745994 : 620756991, r.has(mx, my) || on ? 150 : 80));
            ctx.method_25300(field_22793, names.get(i), r.x() + r.w() / 2, r.y() + 5, on ? -1183753 : -7696218);
            toolHits.add(new Object[] { r, tools.get(i) });
        }
        // Places Flip and Clear below ceil(tools / per) brush rows. Three tools give one row, so
        // Flip sits at ty + 22.
        int by = ty + ((tools.size() + per - 1) / per) * 21 + 1;
        flipRect = new Rect(x, by, w / 2 - 2, 18);
        clearRect = new Rect(x + w / 2 + 2, by, w / 2 - 2, 18);
        AdminCreatorScreen.button(ctx, field_22793, flipRect, "Flip", mx, my);
        AdminCreatorScreen.button(ctx, field_22793, clearRect, "Clear", mx, my);
        ctx.method_51433(field_22793, switch (mode) {
                case WING -> "One wing, root on the left. Right-click erases.";
                case EARS -> "One ear, seen from the front. Right-click erases.";
                case PET -> "Side view, head on the left. Width fills it out.";
            }, x, by + 24, Theme.alpha(-7696218, 170), false);
    }

    /** One preview mote in the model frame (feet at y = 0). */
    private record Mote(float x, float y, float z, float size, int argb) {}

    /** The draft as the renderers build it, turning slowly; fitted to the box as it stands. */
    private void renderPreview(class_332 ctx, int x, int y, int w, int h) {
        Round.framed(ctx, x, y, w, h, 8, Theme.alpha(-16777216, 60), Theme.alpha(620756991, 90));
        float time = System.currentTimeMillis() / 1000f;
        List<Mote> motes = new ArrayList<>();
        try {
            draft(time, (sx, sy, sz, size, argb) -> motes.add(new Mote(sx, sy, sz, size, argb)));
        } catch (RuntimeException e) {
            // A half-made draft the renderers cannot take shows an empty box.
            motes.clear();
        }
        if (motes.isEmpty()) {
            ctx.method_25300(field_22793, "Nothing to show", x + w / 2, y + h / 2 - 4, Theme.alpha(-7696218, 170));
            return;
        }
        // Turns 0.6 radians per second, one full turn in about 10.5 seconds.
        float turn = time * 0.6f, cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
        // The 0.05 floor on reach keeps the scale finite when every mote lies on the turning axis.
        float reach = 0.05f, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (Mote m : motes) {
            reach = Math.max(reach, (float) Math.hypot(m.x(), m.z()));
            lo = Math.min(lo, m.y());
            hi = Math.max(hi, m.y());
        }
        // The turn's radius fits the width, so the scale holds still while it spins.
        float scale = Math.min((w - 20) / (2 * reach), (h - 20) / Math.max(0.05f, hi - lo));
        float mid = (lo + hi) / 2;
        // Far motes first (positive z is behind), so near ones draw over them.
        motes.sort((a, b) -> Float.compare(a.x() * sin + a.z() * cos, b.x() * sin + b.z() * cos) * -1);
        int cx = x + w / 2, cy = y + h / 2;
        ctx.method_44379(x, y, x + w, y + h);
        for (Mote m : motes) {
            // x is the rotated horizontal position; y is flipped because screen y grows downward,
            // and centred on the middle of the height span.
            int px = cx - Math.round((m.x() * cos - m.z() * sin) * scale), py = cy - Math.round((m.y() - mid) * scale);
            // The half-size is at least one pixel, so tiny motes still show.
            int r = Math.max(1, Math.round(m.size() * scale / 2f));
            ctx.method_25294(px - r, py - r, px + r, py + r, m.argb());
        }
        ctx.method_44380();
    }

    /** Feeds the draft through its renderer's model preview. */
    private void draft(float time, LocalSpeckSink sink) {
        // Both colours are parsed from the field text every frame. A bad name in the style, gait
        // or pattern field makes `valueOf` throw, and `renderPreview` catches that.
        int inner = AdminCreatorScreen.swatch(str("inner")), outer = AdminCreatorScreen.swatch(str("outer"));
        switch (mode) {
            case WING -> {
                if (!painted()) {
                    // An unpainted wing is built with an empty id and previewed in its style's own
                    // shape.
                    Wings.Wing wing = new Wings.Wing("", str("label"), Wings.Style.valueOf(str("style")),
                        fnum("spread"), List.of(new Wings.Colorway("default", "Default", inner, outer)));
                    WingRenderer.modelPreview(new Wings.Worn(wing, wing.ways().get(0)), time, sink);
                    return;
                }
                // Painted cells laid out as the wing renderer lays out served art, mirrored.
                for (int gy = 0; gy < artH; gy++)
                    for (int gx = 0; gx < artW; gx++) {
                        char c = art[gy][gx];
                        if (c == ' ') continue;
                        float[] at = WingRenderer.artCell(gx, gy, artW, artH);
                        // Colour is blended at the cell centre: column 0 of 16 takes 1/32 of the
                        // way from inner to outer.
                        int rgb = AdminCreatorScreen.mix(inner, outer, (gx + 0.5f) / artW) & 0xFFFFFF;
                        // 'o' cells are drawn at alpha 82; every other painted cell is opaque.
                        int argb = ((c == 'o' ? 82 : 255) << 24) | rgb;
                        // Every painted cell is emitted twice, at side -1 and +1, so the single
                        // painted wing is mirrored across x.
                        for (int side = -1; side <= 1; side += 2)
                            sink.speck(side * (WingRenderer.ROOT_X + at[0]), WingRenderer.ROOT_Y + at[1],
                                WingRenderer.ROOT_Z + at[2], Math.max(at[3], at[4]) * 0.62f, argb);
                    }
            }
            // Ears use the `DRAFT` id and the art rows as painted, with no check on their content.
            case EARS -> HatRenderer.modelPreview(new Hats.Hat(DRAFT, str("label"), Hats.Kind.Ears, inner, outer,
                new Hats.EarShape(fnum("width"), fnum("height"), fnum("depth"), fnum("spread"), fnum("lean"),
                    artStrings())), time, sink);
            case PET -> {
                // An empty pet grid emits nothing, so the preview shows "Nothing to show".
                if (!painted()) return;
                // The renderer caches shapes by id, so a changed draft drops the cache first.
                if (dirty) { PetRenderer.invalidateCaches(); dirty = false; }
                List<Pets.Box> boxes = new ArrayList<>();
                for (JsonElement b : petBoxes()) boxes.add(RemoteContent.box(b.getAsJsonArray()));
                // The alpha bits are masked off both colours before they go into the colorway.
                Colorways.Way way = Colorways.way("default", "Default", inner & 0xFFFFFF, outer & 0xFFFFFF);
                Pets.Pet pet = new Pets.Pet(DRAFT, str("label"), Pets.Gait.valueOf(str("gait")), fnum("scale"),
                    fnum("hover"), Pets.Pattern.valueOf(str("pattern")), boxes, List.of(way));
                PetRenderer.modelPreview(new Pets.Worn(pet, way), time, 0f, 0f, sink);
            }
        }
    }

    /** Left paints, right erases. */
    private void paint(double mx, double my, boolean erase) {
        // Uses the canvas origin and cell size from the last render; a position outside the grid
        // is ignored.
        int gx = (int) ((mx - canvasRect.x()) / cell), gy = (int) ((my - canvasRect.y()) / cell);
        if (gx < 0 || gx >= artW || gy < 0 || gy >= artH) return;
        art[gy][gx] = erase ? ' ' : tool;
        dirty = true;
        status = "";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The order of checks matters. Step buttons are tested before field rows, so a step button
        // lying on its row takes the click. The canvas comes last, after focus is dropped.
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) { method_25419(); return true; }
        for (Object[] hit : stepHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                // The new value is clamped to the field's range, so stepping past max or min
                // leaves the value at that bound.
                f.num = Math.max(f.min, Math.min(f.max, f.num + f.step * (int) hit[2]));
                dirty = true;
                status = "";
                return true;
            }
        for (Object[] hit : fieldHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                status = "";
                if (f.type == AdminCreatorScreen.ENUM)
                    f.index = Math.floorMod(f.index + (click.method_74245() == 1 ? -1 : 1), f.options.length);
                // Clicking an enum row drops the focus, because only text and colour fields accept
                // typing.
                focused = f.type == AdminCreatorScreen.TEXT || f.type == AdminCreatorScreen.COLOR ? f : null;
                dirty = true;
                return true;
            }
        for (Object[] hit : toolHits)
            if (((Rect) hit[0]).has(mx, my)) { tool = (char) hit[1]; return true; }
        if (flipRect.has(mx, my)) {
            for (char[] row : art)
                for (int i = 0; i < artW / 2; i++) { char t = row[i]; row[i] = row[artW - 1 - i]; row[artW - 1 - i] = t; }
            dirty = true;
            return true;
        }
        if (clearRect.has(mx, my)) { clearArt(); status = ""; return true; }
        if (testingRect.has(mx, my)) { testing = !testing; status = ""; return true; }
        if (publishRect.has(mx, my)) { publish(); return true; }
        if (deleteRect.has(mx, my)) { delete(); return true; }
        focused = null;
        // Right click erases, left click paints with the current brush.
        if (canvasRect.has(mx, my)) { paint(mx, my, click.method_74245() == 1); return true; }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        // Dragging repeats the paint step for each cell the pointer crosses, using the same button
        // rule.
        if (canvasRect.has(mx, my)) { paint(mx, my, click.method_74245() == 1); return true; }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // At 40 chars the field stops taking input, and the event goes to the superclass instead.
        if (focused != null && focused.text.length() < 40) {
            String s = input.method_74226();
            // Colour fields swallow input whose first char is not a hex digit; only that first
            // char is checked.
            if (focused.type == AdminCreatorScreen.COLOR && !s.isEmpty() && Character.digit(s.charAt(0), 16) < 0)
                return true;
            focused.text += s;
            status = "";
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // Key codes here are GLFW's: 256 Escape, 259 Backspace, 257 Enter and 258 Tab.
        if (key == 256) { // Escape: leave the field first, then the screen
            if (focused != null) focused = null;
            else method_25419();
            return true;
        }
        if (focused != null) {
            if (key == 259 && !focused.text.isEmpty()) { // Backspace
                focused.text = focused.text.substring(0, focused.text.length() - 1);
                return true;
            }
            if (key == 257 || key == 258) { // Enter or Tab
                // Only Enter on the id field loads a design; Tab just leaves the field.
                if (key == 257 && focused.key.equals("id")) load(str("id"));
                focused = null;
                return true;
            }
            // Paste goes through `Clip` with the same 40-char cap.
            if (Clip.isPaste(key, input.comp_4797())) { focused.text = Clip.paste(focused.text, 40); return true; }
            if (Clip.isCopy(key, input.comp_4797())) { Clip.copy(focused.text); return true; }
        }
        return super.method_25404(input);
    }

    /** Fills the form and the grid from a design already in the catalogue. */
    private void load(String id) {
        // If no design has the id, only `status` changes and the form and grid stay as they were.
        // Otherwise the id field is kept, and only the first colorway's colours are loaded.
        String[] rows = null;
        switch (mode) {
            case WING -> {
                Wings.Wing w = Wings.design(id);
                if (w == null) { status = "No wing called " + id; return; }
                set("label", w.label());
                set("style", w.style().name());
                field("spread").num = w.spread();
                if (!w.ways().isEmpty()) colours(w.ways().get(0).inner(), w.ways().get(0).outer());
                rows = Wings.artOf(id);
            }
            case EARS -> {
                Hats.Hat h = Hats.design(id);
                if (h == null || h.ears() == null) { status = "No ears called " + id; return; }
                Hats.EarShape e = h.ears();
                set("label", h.label());
                colours(h.inner(), h.outer());
                field("width").num = e.width();
                field("height").num = e.height();
                field("depth").num = e.depth();
                field("spread").num = e.spread();
                field("lean").num = e.lean();
                rows = e.art();
            }
            case PET -> {
                Pets.Pet p = Pets.design(id);
                if (p == null) { status = "No pet called " + id; return; }
                set("label", p.label());
                set("gait", p.gait().name());
                set("pattern", p.pattern().name());
                field("scale").num = p.scale();
                field("hover").num = p.hover();
                if (!p.ways().isEmpty()) colours(p.ways().get(0).inner(), p.ways().get(0).outer());
                rows = Pets.artOf(id);
            }
        }
        // Clearing first also resets the brush. Rows longer than the grid are cut off, and short
        // or missing rows leave blank cells.
        clearArt();
        if (rows != null)
            for (int y = 0; y < artH && y < rows.length; y++)
                for (int x = 0; x < artW && x < rows[y].length(); x++) art[y][x] = rows[y].charAt(x);
        status = "Editing " + id;
    }

    /**
     * Writes both colours back as hex text, the same form the colour fields hold when typed.
     */
    private void colours(int inner, int outer) {
        set("inner", AdminCreatorScreen.hex(inner));
        set("outer", AdminCreatorScreen.hex(outer));
    }

    private void publish() {
        // `problem()` is checked before `busy`, so a blocked draft shows its reason even while a
        // request is pending.
        String why = problem();
        if (!why.isEmpty()) { status = why; return; }
        if (busy) return;
        busy = true;
        status = "Publishing...";
        String id = str("id");
        // Captured before the call, so the message reflects what was sent even if Testing is
        // toggled before the reply.
        boolean sentTesting = testing;
        CosmeticsSync.pushContent(mode.category, toJson(), msg -> {
            busy = false;
            // Only the exact reply "Published" becomes the friendly message; any other reply is
            // shown as it stands.
            status = "Published".equals(msg)
                ? (sentTesting ? id + " published for testing" : id + " is live for everyone") : msg;
        });
    }

    private void delete() {
        // Deleting needs only the id typed in the field; nothing has to be loaded or painted.
        String id = str("id");
        if (id.isEmpty()) { status = "Type the id to delete"; return; }
        if (busy) return;
        busy = true;
        status = "Deleting...";
        CosmeticsSync.deleteContent(mode.category, id, msg -> {
            busy = false;
            status = "Deleted".equals(msg) ? id + " deleted" : msg;
        });
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one.
        field_22787.method_1507(parent);
    }
}

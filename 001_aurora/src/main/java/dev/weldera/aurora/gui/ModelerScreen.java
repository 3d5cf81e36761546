package dev.weldera.aurora.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.weldera.aurora.cosmetics.Colorways;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.Wings;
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
        WING("Wing", "wings"), EARS("Ears", "ears"), PET("Pet", "pets");

        final String label, category;
        Mode(String label, String category) { this.label = label; this.category = category; }
    }

    private static final int RAD = 12;
    @Override public int[] glassGround() { return GlassScreen.centred(wideW(), wideH(), RAD); }

    private static double v(double gui) { return HudScale.toVirtual(gui); }
    private static int wideW() { return Math.min(HudScale.width() - 48, 980); }
    private static int wideH() { return Math.min(HudScale.height() - 48, 560); }
    private int W = wideW();
    private int H = wideH();

    private static final int PAD = 16;
    private static final int FORM_W = 220;
    private static final int PREVIEW_W = 200;
    private static final int COL_GAP = 12;
    private static final int FIELD_H = 22;
    private static final int BTN_H = 22;
    /** The pet cache key for the draft; the space keeps it clear of any publishable id. */
    private static final String DRAFT = "modeler draft";

    private record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    private static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private static final int TEXT = 0, NUM = 1, ENUM = 2, COLOR = 3;

    /** One authored value. */
    private static final class Field {
        final int type;
        final String key, label;
        String text = "";
        double num, min, max, step;
        String[] options = {};
        int index;
        Field(int type, String key, String label) { this.type = type; this.key = key; this.label = label; }

        String value() {
            return switch (type) {
                case NUM -> num == Math.rint(num) ? String.valueOf((long) num) : String.format(Locale.ROOT, "%.2f", num);
                case ENUM -> options[index];
                default -> text;
            };
        }
    }

    /** A pet stroke: what it paints and the part it bakes to; paired strokes go on both flanks. */
    private record Brush(char c, String label, String part, Pets.Role role, boolean paired) {}
    private static final Brush[] PET_BRUSHES = {
        new Brush('b', "Body", "BODY", Pets.Role.BODY, false),
        new Brush('a', "Accent", "BODY", Pets.Role.ACCENT, false),
        new Brush('h', "Head", "HEAD", Pets.Role.BODY, false),
        new Brush('e', "Eye", "HEAD", Pets.Role.EYE, true),
        new Brush('l', "Leg", "LEG", Pets.Role.BODY, true),
        new Brush('w', "Wing", "WING", Pets.Role.ACCENT, true),
        new Brush('t', "Tail", "TAIL", Pets.Role.BODY, false),
    };

    private final class_437 parent;
    private final Mode mode;
    private final List<Field> fields = new ArrayList<>();
    private final int artW, artH;
    private final char[][] art;
    private char tool;
    private int cell = 12;
    private Field focused;
    private boolean testing = true;
    private boolean busy;
    /** Set when the pet draft changed, so its cached shape is rebuilt. */
    private boolean dirty = true;
    private String status = "";
    private int winX, winY;
    private long openedAt;

    private Rect backRect = NOWHERE, canvasRect = NOWHERE, flipRect = NOWHERE, clearRect = NOWHERE;
    private Rect testingRect = NOWHERE, publishRect = NOWHERE, deleteRect = NOWHERE;
    private final List<Object[]> fieldHits = new ArrayList<>(); // [Rect, Field]
    private final List<Object[]> stepHits = new ArrayList<>();  // [Rect, Field, +1/-1]
    private final List<Object[]> toolHits = new ArrayList<>();  // [Rect, char]

    public ModelerScreen(class_437 parent, Mode mode) {
        super(class_2561.method_43470("Aurora " + mode.label + " Modeler"));
        this.parent = parent;
        this.mode = mode;
        // Ear art must be exactly 9 by 12 (EarShape checks); wings and pets draw on 16 by 12.
        artW = mode == Mode.EARS ? Hats.ART_W : 16;
        artH = mode == Mode.EARS ? Hats.ART_H : 12;
        art = new char[artH][artW];
        clearArt();
        text("id", "Id", "");
        text("label", "Name", "");
        switch (mode) {
            case WING -> {
                choice("style", "Style", Wings.Style.values());
                num("spread", "Spread", 24, 4, 60, 1);
                colour("inner", "Inner", "EDEFF7");
                colour("outer", "Outer", "B794F6");
            }
            case EARS -> {
                // The renderer paints '#' in the inner colour and 'o' in the outer one.
                colour("inner", "Shell", "8A8A9E");
                colour("outer", "Inside", "FF9EC4");
                num("width", "Width", 0.17, 0.05, 0.40, 0.01);
                num("height", "Height", 0.23, 0.05, 0.50, 0.01);
                num("depth", "Depth", 0.05, 0.01, 0.20, 0.01);
                num("spread", "Spread", 0.13, 0.0, 0.30, 0.01);
                num("lean", "Lean", 12, -40, 40, 1);
            }
            case PET -> {
                choice("gait", "Gait", Pets.Gait.values());
                choice("pattern", "Pattern", Pets.Pattern.values());
                // Thickness of the baked body, in pixels.
                num("depth", "Width", 4, 1, 10, 1);
                num("scale", "Scale", 0.9, 0.3, 2.0, 0.1);
                num("hover", "Hover", 0.0, 0.0, 2.0, 0.05);
                colour("inner", "Body", "B98A5E");
                colour("outer", "Accent", "F2A0B4");
            }
        }
    }

    private void text(String k, String l, String v) { Field f = new Field(TEXT, k, l); f.text = v; fields.add(f); }
    private void colour(String k, String l, String v) { Field f = new Field(COLOR, k, l); f.text = v; fields.add(f); }
    private void num(String k, String l, double v, double min, double max, double step) {
        Field f = new Field(NUM, k, l);
        f.num = v; f.min = min; f.max = max; f.step = step;
        fields.add(f);
    }
    private void choice(String k, String l, Enum<?>[] values) {
        Field f = new Field(ENUM, k, l);
        f.options = Arrays.stream(values).map(Enum::name).toArray(String[]::new);
        fields.add(f);
    }

    private Field field(String key) {
        for (Field f : fields) if (f.key.equals(key)) return f;
        return null;
    }
    private String str(String key) { return field(key).value().trim(); }
    private float fnum(String key) { return (float) field(key).num; }

    private void set(String key, String value) {
        Field f = field(key);
        if (f.type == ENUM) {
            for (int i = 0; i < f.options.length; i++) if (f.options[i].equalsIgnoreCase(value)) f.index = i;
        } else f.text = value;
    }

    private void clearArt() {
        for (char[] row : art) Arrays.fill(row, ' ');
        tool = mode == Mode.PET ? 'b' : '#';
        dirty = true;
    }

    private boolean painted() {
        for (char[] row : art) for (char c : row) if (c != ' ') return true;
        return false;
    }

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
                JsonArray boxes = new JsonArray();
                for (Pets.Box b : petBoxes()) {
                    JsonArray a = new JsonArray();
                    a.add(b.x0()); a.add(b.y0()); a.add(b.z0());
                    a.add(b.x1()); a.add(b.y1()); a.add(b.z1());
                    a.add(b.part().name()); a.add(b.role().name());
                    boxes.add(a);
                }
                o.add("boxes", boxes);
                o.add("ways", ways());
                o.add("art", artRows());
            }
        }
        if (testing) o.addProperty("testing", true);
        return o;
    }

    /**
     * Bakes the side-view sketch into boxes: each run of one brush on a row is a box, top row
     * highest, centred along the length; "Width" is the body's thickness and paired strokes get a
     * box on each flank (wings outside it).
     */
    private List<Pets.Box> petBoxes() {
        int depth = (int) field("depth").num;
        int x0 = -(depth / 2), x1 = depth - depth / 2, t = Math.max(1, depth / 3);
        List<Pets.Box> out = new ArrayList<>();
        for (int row = 0; row < artH; row++) {
            int y = artH - 1 - row;
            for (int col = 0; col < artW; ) {
                char c = art[row][col];
                if (c == ' ') { col++; continue; }
                int start = col;
                while (col < artW && art[row][col] == c) col++;
                int z0 = start - artW / 2, z1 = col - artW / 2;
                Brush b = PET_BRUSHES[0];
                for (Brush k : PET_BRUSHES) if (k.c() == c) b = k;
                if (!b.paired()) {
                    out.add(new Pets.Box(x0, y, z0, x1, y + 1, z1, part(b, z0, 'L'), b.role()));
                } else if (b.part().equals("WING")) {
                    out.add(new Pets.Box(x1, y, z0, x1 + t, y + 1, z1, Pets.Part.WING_L, b.role()));
                    out.add(new Pets.Box(x0 - t, y, z0, x0, y + 1, z1, Pets.Part.WING_R, b.role()));
                } else {
                    out.add(new Pets.Box(x1 - t, y, z0, x1, y + 1, z1, part(b, z0, 'L'), b.role()));
                    out.add(new Pets.Box(x0, y, z0, x0 + t, y + 1, z1, part(b, z0, 'R'), b.role()));
                }
            }
        }
        return out;
    }

    /** Legs in the front half of the drawing are front legs. */
    private static Pets.Part part(Brush b, int z0, char side) {
        if (!b.part().equals("LEG")) return Pets.Part.valueOf(b.part());
        return Pets.Part.valueOf((z0 < 0 ? "LEG_F" : "LEG_B") + side);
    }

    /** Why publishing is blocked, or empty when it can publish. */
    private String problem() {
        String id = str("id");
        if (id.isEmpty()) return "Needs an id";
        for (char c : id.toCharArray())
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) return "Id: letters, digits, . _ - only";
        if (str("label").isEmpty()) return "Needs a name";
        for (Field f : fields) {
            if (f.type != COLOR) continue;
            String h = f.text.trim();
            if (h.length() != 6 && h.length() != 8) return f.label + ": 6 or 8 hex digits";
            try { Long.parseLong(h, 16); } catch (NumberFormatException e) { return f.label + ": not hex"; }
        }
        if (mode != Mode.WING && !painted()) return "Draw the " + mode.label.toLowerCase(Locale.ROOT) + " first";
        return "";
    }

    /** Parse a displayed hex, tolerating a half-typed value. */
    private static int swatch(String hex) {
        try {
            long value = Long.parseLong(hex.trim(), 16);
            return hex.trim().length() <= 6 ? (int) (value | 0xFF000000L) : (int) value;
        } catch (Exception e) {
            return Theme.alpha(-1, 30);
        }
    }

    private static String hex(int argb) { return String.format(Locale.ROOT, "%06X", argb & 0xFFFFFF); }

    private static int mix(int from, int to, float t) {
        int r = (int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = wideW(); H = wideH();
        int mx = (int) v(gmx), my = (int) v(gmy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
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
        cell = Math.max(8, Math.min(26, Math.min((previewX - COL_GAP - canvasX) / artW, (bottom - top - 110) / artH)));
        renderForm(ctx, formX, top, mx, my);
        renderCanvas(ctx, canvasX, top, mx, my);
        renderPreview(ctx, previewX, top, PREVIEW_W, bottom - BTN_H - 10 - top);
        renderButtons(ctx, formX, bottom - BTN_H, winX + W - PAD, mx, my);

        int fy = winY + H - PAD - 8;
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
        int labelW = 62, cx = x + labelW, cw = FORM_W - labelW;
        int y = top;
        for (Field f : fields) {
            ctx.method_51433(field_22793, f.label, x, y + 7, -6643532, false);
            Rect r = new Rect(cx, y, cw, FIELD_H);
            boolean focus = focused == f;
            Round.framed(ctx, cx, y, cw, FIELD_H, 6, Theme.alpha(-16777216, focus ? 90 : 50),
                Theme.alpha(focus ? -4745994 : 620756991, focus ? 150 : 90));
            int tx = cx + 8;
            if (f.type == COLOR) {
                Round.rect(ctx, cx + 5, y + 5, 12, 12, 3, swatch(f.text));
                tx = cx + 23;
            }
            String shown = f.value();
            ctx.method_51433(field_22793, shown.isEmpty() && focus ? "_" : shown, tx, y + 7,
                focus ? -1183753 : -6643532, false);
            if (f.type == NUM) {
                Rect minus = new Rect(cx + cw - 44, y + 3, 16, 16), plus = new Rect(cx + cw - 22, y + 3, 16, 16);
                step(ctx, minus, "-", mx, my);
                step(ctx, plus, "+", mx, my);
                stepHits.add(new Object[] { minus, f, -1 });
                stepHits.add(new Object[] { plus, f, 1 });
            } else if (f.type == ENUM) {
                ctx.method_51433(field_22793, "›", cx + cw - 12, y + 7, -7696218, false);
            }
            if (r.has(mx, my) && !focus) Round.framed(ctx, cx, y, cw, FIELD_H, 6, 0, Theme.alpha(-4745994, 70));
            fieldHits.add(new Object[] { r, f });
            y += FIELD_H + 6;
        }
        ctx.method_51433(field_22793, "Enter on the id opens that design.", x, y + 2, Theme.alpha(-7696218, 170), false);
    }

    /** The art grid, the brushes under it, then Flip and Clear. */
    private void renderCanvas(class_332 ctx, int x, int top, int mx, int my) {
        toolHits.clear();
        int w = artW * cell, h = artH * cell;
        canvasRect = new Rect(x, top, w, h);
        Round.framed(ctx, x - 3, top - 3, w + 6, h + 6, 6, Theme.alpha(-16777216, 70), Theme.alpha(620756991, 110));
        int inner = swatch(str("inner")), outer = swatch(str("outer"));
        for (int gy = 0; gy < artH; gy++)
            for (int gx = 0; gx < artW; gx++) {
                char c = art[gy][gx];
                int fill = switch (mode) {
                    case PET -> switch (c) {
                        case 'a', 'w' -> outer;
                        case 'e' -> -15460833;
                        case 'h' -> mix(inner, 0xFFFFFFFF, 0.12f);
                        case 'l', 't' -> mix(inner, 0xFF000000, 0.18f);
                        default -> inner;
                    };
                    // Wings blend from the inner colour at the root to the outer at the tip.
                    case WING -> Theme.alpha(mix(inner, outer, gx / (float) (artW - 1)), c == 'o' ? 120 : 255);
                    case EARS -> c == 'o' ? outer : inner;
                };
                if (c == ' ') fill = Theme.alpha(-1, ((gx + gy) & 1) == 0 ? 10 : 18);
                ctx.method_25294(x + gx * cell, top + gy * cell, x + (gx + 1) * cell - 1, top + (gy + 1) * cell - 1, fill);
            }
        if (canvasRect.has(mx, my)) {
            int gx = (mx - x) / cell, gy = (my - top) / cell;
            if (gx < artW && gy < artH)
                Round.framed(ctx, x + gx * cell, top + gy * cell, cell - 1, cell - 1, 2, 0, Theme.alpha(-4745994, 200));
        }

        List<Character> tools = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (mode == Mode.PET) for (Brush b : PET_BRUSHES) { tools.add(b.c()); names.add(b.label()); }
        else {
            tools.add('#'); names.add(mode == Mode.WING ? "Rim" : "Shell");
            tools.add('o'); names.add(mode == Mode.WING ? "Fill" : "Inside");
        }
        tools.add(' ');
        names.add("Erase");
        int per = Math.min(4, tools.size()), tw = w / per - 3, ty = top + h + 8;
        for (int i = 0; i < tools.size(); i++) {
            Rect r = new Rect(x + (i % per) * (tw + 3), ty + (i / per) * 21, tw, 18);
            boolean on = tool == tools.get(i);
            Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 4, Theme.alpha(-4745994, on ? 45 : 12),
                Theme.alpha(on ? -4745994 : 620756991, r.has(mx, my) || on ? 150 : 80));
            ctx.method_25300(field_22793, names.get(i), r.x() + r.w() / 2, r.y() + 5, on ? -1183753 : -7696218);
            toolHits.add(new Object[] { r, tools.get(i) });
        }
        int by = ty + ((tools.size() + per - 1) / per) * 21 + 1;
        flipRect = new Rect(x, by, w / 2 - 2, 18);
        clearRect = new Rect(x + w / 2 + 2, by, w / 2 - 2, 18);
        button(ctx, flipRect, "Flip", mx, my);
        button(ctx, clearRect, "Clear", mx, my);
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
        float turn = time * 0.6f, cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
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
            int px = cx - Math.round((m.x() * cos - m.z() * sin) * scale), py = cy - Math.round((m.y() - mid) * scale);
            int r = Math.max(1, Math.round(m.size() * scale / 2f));
            ctx.method_25294(px - r, py - r, px + r, py + r, m.argb());
        }
        ctx.method_44380();
    }

    /** Feeds the draft through its renderer's model preview. */
    private void draft(float time, LocalSpeckSink sink) {
        int inner = swatch(str("inner")), outer = swatch(str("outer"));
        switch (mode) {
            case WING -> {
                if (!painted()) {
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
                        int argb = ((c == 'o' ? 82 : 255) << 24) | (mix(inner, outer, (gx + 0.5f) / artW) & 0xFFFFFF);
                        for (int side = -1; side <= 1; side += 2)
                            sink.speck(side * (WingRenderer.ROOT_X + at[0]), WingRenderer.ROOT_Y + at[1],
                                WingRenderer.ROOT_Z + at[2], Math.max(at[3], at[4]) * 0.62f, argb);
                    }
            }
            case EARS -> HatRenderer.modelPreview(new Hats.Hat(DRAFT, str("label"), Hats.Kind.Ears, inner, outer,
                new Hats.EarShape(fnum("width"), fnum("height"), fnum("depth"), fnum("spread"), fnum("lean"),
                    artStrings())), time, sink);
            case PET -> {
                if (!painted()) return;
                // The renderer caches shapes by id, so a changed draft drops the cache first.
                if (dirty) { PetRenderer.invalidateCaches(); dirty = false; }
                Colorways.Way way = Colorways.way("default", "Default", inner & 0xFFFFFF, outer & 0xFFFFFF);
                Pets.Pet pet = new Pets.Pet(DRAFT, str("label"), Pets.Gait.valueOf(str("gait")), fnum("scale"),
                    fnum("hover"), Pets.Pattern.valueOf(str("pattern")), petBoxes(), List.of(way));
                PetRenderer.modelPreview(new Pets.Worn(pet, way), time, 0f, 0f, sink);
            }
        }
    }

    private void renderButtons(class_332 ctx, int x, int by, int right, int mx, int my) {
        int tw = field_22793.method_1727("Testing") + 28;
        testingRect = new Rect(x, by, tw, BTN_H);
        Round.framed(ctx, x, by, tw, BTN_H, 6, Theme.alpha(testing ? -4745994 : -1, testing ? 40 : 12),
            Theme.alpha(testing ? -4745994 : 620756991, testingRect.has(mx, my) ? 160 : 90));
        Round.rect(ctx, x + 7, by + 7, 8, 8, 2, testing ? -4745994 : Theme.alpha(-1, 40));
        ctx.method_51433(field_22793, "Testing", x + 20, by + 7, testing ? -1183753 : -7696218, false);

        int dw = field_22793.method_1727("Delete") + 22;
        deleteRect = new Rect(right - dw, by, dw, BTN_H);
        boolean dh = deleteRect.has(mx, my);
        Round.framed(ctx, deleteRect.x(), by, dw, BTN_H, 6, Theme.alpha(-2069653, dh ? 34 : 14),
            Theme.alpha(-2069653, dh ? 160 : 90));
        ctx.method_51433(field_22793, "Delete", deleteRect.x() + 11, by + 7, dh ? -1183753 : -6643532, false);

        int pw = field_22793.method_1727("Publish") + 26;
        publishRect = new Rect(deleteRect.x() - pw - 8, by, pw, BTN_H);
        String why = problem();
        boolean ready = why.isEmpty() && !busy;
        boolean ph = publishRect.has(mx, my) && ready;
        Round.framed(ctx, publishRect.x(), by, pw, BTN_H, 6, Theme.alpha(-4745994, ready ? (ph ? 60 : 34) : 10),
            Theme.alpha(-4745994, ready ? (ph ? 180 : 110) : 40));
        ctx.method_51433(field_22793, busy ? "..." : "Publish", publishRect.x() + 13, by + 7,
            ready ? -1183753 : -7696218, false);
        if (!why.isEmpty())
            ctx.method_51433(field_22793, why, x + tw + 10, by + 7, Theme.alpha(-2046869, 220), false);
    }

    private void button(class_332 ctx, Rect r, String label, int mx, int my) {
        boolean hov = r.has(mx, my);
        Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 4, Theme.alpha(-1, hov ? 22 : 10), Theme.alpha(620756991, hov ? 150 : 80));
        ctx.method_25300(field_22793, label, r.x() + r.w() / 2, r.y() + 5, hov ? -1183753 : -6643532);
    }

    private void step(class_332 ctx, Rect r, String glyph, int mx, int my) {
        boolean hov = r.has(mx, my);
        Round.rect(ctx, r.x(), r.y(), r.w(), r.h(), 4, Theme.alpha(-1, hov ? 28 : 12));
        ctx.method_25300(field_22793, glyph, r.x() + r.w() / 2, r.y() + 4, hov ? -1183753 : -6643532);
    }

    /** Left paints, right erases. */
    private void paint(double mx, double my, boolean erase) {
        int gx = (int) ((mx - canvasRect.x()) / cell), gy = (int) ((my - canvasRect.y()) / cell);
        if (gx < 0 || gx >= artW || gy < 0 || gy >= artH) return;
        art[gy][gx] = erase ? ' ' : tool;
        dirty = true;
        status = "";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) { method_25419(); return true; }
        for (Object[] hit : stepHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                f.num = Math.max(f.min, Math.min(f.max, f.num + f.step * (int) hit[2]));
                dirty = true;
                status = "";
                return true;
            }
        for (Object[] hit : fieldHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                status = "";
                if (f.type == ENUM) f.index = Math.floorMod(f.index + (click.method_74245() == 1 ? -1 : 1), f.options.length);
                focused = f.type == TEXT || f.type == COLOR ? f : null;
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
        if (canvasRect.has(mx, my)) { paint(mx, my, click.method_74245() == 1); return true; }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (canvasRect.has(mx, my)) { paint(mx, my, click.method_74245() == 1); return true; }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (focused != null && focused.text.length() < 40) {
            String s = input.method_74226();
            if (focused.type == COLOR && !s.isEmpty() && Character.digit(s.charAt(0), 16) < 0) return true;
            focused.text += s;
            status = "";
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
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
                if (key == 257 && focused.key.equals("id")) load(str("id"));
                focused = null;
                return true;
            }
            if (Clip.isPaste(key, input.comp_4797())) { focused.text = Clip.paste(focused.text, 40); return true; }
            if (Clip.isCopy(key, input.comp_4797())) { Clip.copy(focused.text); return true; }
        }
        return super.method_25404(input);
    }

    /** Fills the form and the grid from a design already in the catalogue. */
    private void load(String id) {
        String[] rows = null;
        switch (mode) {
            case WING -> {
                Wings.Wing w = Wings.design(id);
                if (w == null) { status = "No wing called " + id; return; }
                set("label", w.label());
                set("style", w.style().name());
                field("spread").num = w.spread();
                if (!w.ways().isEmpty()) { set("inner", hex(w.ways().get(0).inner())); set("outer", hex(w.ways().get(0).outer())); }
                rows = Wings.artOf(id);
            }
            case EARS -> {
                Hats.Hat h = Hats.design(id);
                if (h == null || h.ears() == null) { status = "No ears called " + id; return; }
                Hats.EarShape e = h.ears();
                set("label", h.label());
                set("inner", hex(h.inner()));
                set("outer", hex(h.outer()));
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
                if (!p.ways().isEmpty()) { set("inner", hex(p.ways().get(0).inner())); set("outer", hex(p.ways().get(0).outer())); }
                rows = Pets.artOf(id);
            }
        }
        clearArt();
        if (rows != null)
            for (int y = 0; y < artH && y < rows.length; y++)
                for (int x = 0; x < artW && x < rows[y].length(); x++) art[y][x] = rows[y].charAt(x);
        status = "Editing " + id;
    }

    private void publish() {
        String why = problem();
        if (!why.isEmpty()) { status = why; return; }
        if (busy) return;
        busy = true;
        status = "Publishing...";
        String id = str("id");
        CosmeticsSync.pushContent(mode.category, toJson(), msg -> {
            busy = false;
            status = "Published".equals(msg)
                ? (testing ? id + " published for testing" : id + " is live for everyone") : msg;
        });
    }

    private void delete() {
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
        field_22787.method_1507(parent);
    }
}
